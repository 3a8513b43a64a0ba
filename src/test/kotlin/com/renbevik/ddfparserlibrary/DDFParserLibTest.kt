/*
 * Exercises the DDF path. A sample XML is wrapped in the DDF file form, DDFDecryptor.ddfConverter
 * must give back the exact XML, and DDFParserLib.readAllValues must fill its group, parameter,
 * item, warning, error and dashboard lists from it. Two further tests feed plain XML straight to
 * the parser to cover end tags, a section after the warnings, and parameters of size zero.
 */
package com.renbevik.ddfparserlibrary

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DDFParserLibTest {
    /**
     * Parameter 00-00 has items with Index, 01-00 has Set items without Index, and 00-01 has no
     * items, so all three item cases are covered. E02 leaves out its detail attributes.
     */
    private val xml = """<?xml version="1.0" encoding="utf-8"?>
<DDF>
  <OrigVersion FWVer="1.07"/>
  <Groups>
    <Group-00 Name="Basic" ParamNo="2"/>
    <Group-01 Name="Motor" ParamNo="1"/>
  </Groups>
  <Params>
    <Param-00-00 Name="Control mode" Min="0" Max="2" Default="0" Address="0000" Type="UINT" Size="2" UnitName="" ParamAttr="0000"/>
    <Param-00-01 Name="Max frequency" Min="0" Max="40000" Default="5000" Address="0001" Type="UINT" Size="2" UnitName="Hz"/>
    <Param-01-00 Name="Terminal input" Min="0" Max="3" Default="0" Address="0100" Type="UINT" Size="2" UnitName=""/>
  </Params>
  <ParamItems>
    <Param-00-00>
      <Item-0 Name="Keypad" Index="0"/>
      <Item-1 Name="Terminal" Index="1"/>
    </Param-00-00>
    <Param-01-00>
      <Set-0 Name="X1"/>
      <Set-1 Name="X2"/>
    </Param-01-00>
  </ParamItems>
  <Warning>
    <Item-1 Code="A01" DescrName="Overload warning" DetailName="Load high" SolutionName="Reduce load"/>
  </Warning>
  <Error>
    <Item-1 Code="E01" DescrName="Overcurrent" AlarmContentName="Current too high" AlarmReasonName="Short ramp" SolutionName="Longer ramp"/>
    <Item-2 Code="E02" DescrName="Overvoltage"/>
  </Error>
</DDF>"""

    /** The DDF file format (NOTES.md): version line, then Base64 with the I/a/n count n inserted at offset n. */
    private fun ddfFile(xml: String): ByteArray {
        val base64 = Base64.getEncoder().encodeToString(xml.toByteArray(Charsets.UTF_8))
        // Example: a Base64 text holding three of I, a or n gets "3" inserted after its first
        // three characters. n is counted before insertion, so the inserted digits never count
        // themselves.
        val n = base64.count { it == 'I' || it == 'a' || it == 'n' }
        val protected = base64.substring(0, n) + n + base64.substring(n)
        // The version line "6" comes first, followed by the Base64 wrapped at 76 characters per
        // line with CRLF breaks.
        return ("6\r\n" + protected.chunked(76).joinToString("\r\n")).toByteArray(Charsets.UTF_8)
    }

    @Test
    fun decodesAndParsesAMadeDdf() {
        val decoded = DDFDecryptor().ddfConverter(ByteArrayInputStream(ddfFile(xml)))
        // Comparing the full text proves the decoder removes the version line, the line breaks and
        // the inserted count.
        assertEquals(xml, decoded.toString(Charsets.UTF_8))

        val lib = DDFParserLib()
        lib.readAllValues(ByteArrayInputStream(decoded))

        assertEquals("1.07", lib.firmwareVersion)
        assertEquals(listOf("00|Basic|2", "01|Motor|1"), lib.groupDataList.map { "${it.groupID}|${it.Name}|${it.ParamNo}" })
        assertEquals(listOf("00-00", "00-01", "01-00"), lib.paramDataList.map { it.id })

        val freq = lib.paramDataList[1]
        // Right after parsing, currentVal must hold the Address attribute "0001", not the Default
        // value.
        assertEquals(listOf("Max frequency", "0", "40000", "5000", "0001", "UINT", "2", "Hz"),
            listOf(freq.name, freq.minVal, freq.maxVal, freq.defaulVal, freq.currentVal, freq.type, freq.size, freq.unit))

        assertEquals(listOf("Keypad=0", "Terminal=1"), lib.paramDataList[0].paramItemList.map { "${it.itemName}=${it.itemIndex}" })
        // A parameter with no ParamItems entry gets an empty item list.
        assertEquals(0, freq.paramItemList.size)
        assertEquals(listOf("X1", "X2"), lib.paramDataList[2].paramItemList.map { it.itemName })

        assertEquals(listOf("Item-1|A01|Overload warning|Load high|Reduce load"),
            lib.warningDataList.map { "${it.warningID}|${it.warningCode}|${it.warningDescr}|${it.warningDetail}|${it.warningSol}" })
        // Missing error attributes come back as "NA". Warnings keep their element name Item-1 as
        // the id, while errors are checked by Code.
        assertEquals(listOf("E01|Overcurrent|Current too high|Short ramp|Longer ramp", "E02|Overvoltage|NA|NA|NA"),
            lib.errorDataList.map { "${it.errorCode}|${it.errorDescr}|${it.errorContent}|${it.errorDetail}|${it.errorSol}" })
    }

    @Test
    fun definitionsWithEndTagsAndASectionAfterTheWarnings() {
        val lib = DDFParserLib()
        // Here groups and params sit directly under DDF, without Groups or Params wrappers, and
        // close with end tags.
        lib.readAllValues(ByteArrayInputStream("""<DDF>
  <Group-00 Name="Basic" ParamNo="1"></Group-00>
  <Param-00-00 Name="Mode" Size="2"></Param-00-00>
  <Warning><Item-1 Code="A01"/></Warning>
  <DashBoardItems><Item-1 Name="Speed"/></DashBoardItems>
</DDF>""".toByteArray()))
        assertEquals(listOf("00|Basic|1"), lib.groupDataList.map { "${it.groupID}|${it.Name}|${it.ParamNo}" })
        assertEquals(listOf("Mode"), lib.paramDataList.map { it.name })
        assertEquals(listOf("A01"), lib.warningDataList.map { it.warningCode })
        // An item in the section after Warning must still reach the dashboard list, so the warning
        // section must not absorb what follows it.
        assertEquals(listOf("Speed"), lib.dashboardParamDataList.map { it.name })
    }

    @Test
    fun parameterOfSizeZeroGetsNoItems() {
        val lib = DDFParserLib()
        // Both parameter ids have items here, so only the size check keeps 00-01's list empty.
        lib.readAllValues(ByteArrayInputStream("""<DDF>
  <Param-00-00 Name="Mode" Size="2"/>
  <Param-00-01 Name="Reserved" Size="0"/>
  <Param-00-00><Item-0 Name="A" Index="0"/></Param-00-00>
  <Param-00-01><Item-0 Name="B" Index="0"/></Param-00-01>
</DDF>""".toByteArray()))
        // The lookup skips size "0", so the reserved parameter gets no items.
        assertEquals(0, lib.paramDataList[1].paramItemList.size)
    }
}
