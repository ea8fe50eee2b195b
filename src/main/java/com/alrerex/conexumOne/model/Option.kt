package com.alrerex.conexumOne.model

/** An entry of the dashboard menu: its title, icon and the id the menu dispatches on. */
class Option(val name: String, val icon: Int) {
    var id: Int = 0
}
