/*
 * Declares InjectorUtility as an empty singleton object with no members.
 */
package com.renbevik.tddrivetool.presentation.homepage.fileManager

object InjectorUtility
