// Stand-in for SciChart (a commercial chart library, not served): the touch arguments a modifier gets (type only).
package com.scichart.core.utility.touch

class ModifierTouchEventArgs
