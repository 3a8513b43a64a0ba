/*
 * Suspending wrapper that passes an in-memory DDF stream to the converter's fetchDataFromDDF.
 */
package com.renbevik.tddrivetool.presentation.homepage

import com.renbevik.tddrivetool.models.DDFDataConverter

import java.io.ByteArrayInputStream

suspend fun fetchDdfData(converter: DDFDataConverter, ddfStream: ByteArrayInputStream) {
    converter.fetchDataFromDDF(ddfStream)
}
