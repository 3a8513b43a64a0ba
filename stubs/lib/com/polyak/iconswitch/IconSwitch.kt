// Stand-in for com.polyak.iconswitch (a widget library, not served): only the Checked enum MonitorViewModel uses.
package com.polyak.iconswitch

class IconSwitch private constructor() {
    enum class Checked { LEFT, RIGHT }
}
