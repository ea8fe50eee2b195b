/*
 * Holds a key command's id, name, level and optional label, and exposes type codes through
 * read-only companion properties backed by private constants. The codes are chained by increments:
 * standard 1, extended 2, simple 3, advanced 5, legacy 6, custom 8, max 9 and alt 10, so 4 and 7
 * are never used.
 */
package com.alrerex.conexumOne.model

class KeyCommand(val id: Int, val name: String, val level: Int, val label: String? = null) {
    companion object CONSTANTS {

        private const val TYPE_STANDARD: Int = 1
        private const val TYPE_EXTENDED = TYPE_STANDARD + 1
        private const val TYPE_SIMPLE = TYPE_EXTENDED + 1
        private const val TYPE_ADVANCED = TYPE_SIMPLE + 2
        private const val TYPE_LEGACY = TYPE_ADVANCED + 1
        private const val TYPE_CUSTOM = TYPE_LEGACY + 2
        private const val TYPE_MAX = TYPE_CUSTOM + 1
        private const val TYPE_ALT = TYPE_MAX + 1

        val typeStandard: Int get() {
            return TYPE_STANDARD
        }

        val typeMax: Int get() {
            return TYPE_MAX
        }

        val typeExtended: Int get() {
            return TYPE_EXTENDED
        }

        val typeLegacy: Int get() {
            return TYPE_LEGACY
        }

        val typeAlt: Int get() {
            return TYPE_ALT
        }

        val typeCustom: Int get() {
            return TYPE_CUSTOM
        }

        val typeAdvanced: Int get() {
            return TYPE_ADVANCED
        }

        val typeSimple: Int get() {
            return TYPE_SIMPLE
        }

    }
}
