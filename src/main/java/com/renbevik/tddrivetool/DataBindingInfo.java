/*
 * Declares an empty class that holds no fields, methods or state.
 */
package com.renbevik.tddrivetool;

public class DataBindingInfo {
}
