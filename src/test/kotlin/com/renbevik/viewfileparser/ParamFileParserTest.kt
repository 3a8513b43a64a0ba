/*
 * Round-trips two groups of parameters through ParamFileParser's backup file in a temporary
 * folder. It checks that group names, each parameter's stored fields in order, the derived
 * read-only and run-set flags and the exact header line survive.
 */
package com.renbevik.viewfileparser

import model.ViewGroupDetails
import model.ViewParameterDetails
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ParamFileParserTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Callers give value, default, min, max; the constructor here takes max, min, value, default,
     * so the helper reorders them.
     */
    private fun param(no: String, name: String, unit: String, value: Double, def: Double, min: Double, max: Double, dot: Int, attr: Int) =
        ViewParameterDetails(no, name, max, min, value, def, unit, false, false, dot.toByte(), attr, false)

    /** What the file keeps of a parameter (readOnly, runSet and modified are derived on reading). */
    private fun ViewParameterDetails.kept() =
        listOf(paramNo, paramName, paramUnit, paramValue, paramDefVal, paramMinVal, paramMaxVal, decimalPoint, attribute)

    private fun writeAndRead(groups: ArrayList<ViewGroupDetails>): ArrayList<ViewGroupDetails> {
        val dir = tmp.root.path + "/ParameterBackup"
        ParamFileParser.fileWrite(dir, "drive.txt", "TD100", "1.07", "S123|TD4A|VENDOR", groups)
        return ParamFileParser.fileRead("$dir/drive.txt")
    }

    @Test
    fun writtenFileReadsBack() {
        val groups = arrayListOf(
            ViewGroupDetails("00", "00 - Basic", arrayListOf(
                param("00-00", "Control mode", "", 1.0, 0.0, 0.0, 2.0, 0, 0x0000),
                param("00-01", "Max frequency", "Hz", 50.5, 50.0, 0.0, 400.0, 2, 0x0200),
                param("00-02", "Status word", "", 26.0, 0.0, 0.0, 65535.0, 0, 0x0048))),
            ViewGroupDetails("01", "01 - Motor and encoder settings", arrayListOf(
                param("01-00", "Speed offset", "rpm", -1.5, 0.0, -10.0, 10.0, 1, 0x0182))))

        val read = writeAndRead(groups)

        assertEquals(listOf("00 - Basic", "01 - Motor and encoder settings"), read.map { it.groupName })
        // Comparing lists per group also checks that groups and parameters come back in the order
        // written.
        assertEquals(groups.map { g -> g.paramList.map { it.kept() } }, read.map { g -> g.paramList.map { it.kept() } })
        // Attribute 0x08 marks a read-only parameter; 0x02 lets a writable one be set while running.
        assertEquals(listOf(false, false, true, false), read.flatMap { g -> g.paramList.map { it.readOnly } })
        // 0x0200 has 0x02 only in its high byte, so that parameter is not run-set; 0x0048 has 0x08
        // and is read-only; 0x0182 has 0x02 and is run-set.
        assertEquals(listOf(false, false, false, true), read.flatMap { g -> g.paramList.map { it.runSet } })
        // The third argument already holds two pipes, so it becomes three fields of the
        // pipe-joined header, which ends with a pipe.
        assertEquals("TD100|1.07|S123|TD4A|VENDOR|200|2|2|0|", File(tmp.root, "ParameterBackup/drive.txt").readLines()[0])
    }
}
