/*
 * Text helpers that treat no-break spaces as content: strip and isBlank ignore only other
 * whitespace, and split drops trailing empty fields and a leading field from a zero-width match.
 */
package net.renvezo.galaxyservicepanel

internal object TextCompatibility {
    private fun Char.isControlSpace(): Boolean {
        // Whitespace, except the no-break spaces.
        return isWhitespace() && this != '\u00A0' && this != '\u2007' && this != '\u202F'
    }

    fun strip(value: String): String {
        var start = 0
        var end = value.length
        while (start < end && value[start].isControlSpace()) start++
        while (end > start && value[end - 1].isControlSpace()) end--
        return value.substring(start, end)
    }

    fun isBlank(value: CharSequence): Boolean {
        return value.all { it.isControlSpace() }
    }

    fun split(value: String, regex: String): Array<String> {
        val separator = Regex(regex)
        // Empty input yields one empty field.
        if (value.isEmpty()) return arrayOf("")

        val parts = separator.split(value)

        // A zero-width match at the start yields no leading empty field.
        val first = separator.find(value)
            ?.takeIf { it.range.first == 0 && it.value.isEmpty() }
            ?.let { 1 } ?: 0
        // Trailing empty fields are dropped.
        var end = parts.size
        // For "a,b,," split on a comma the parts a, b, "", "" shrink to a, b.
        while (end > first && parts[end - 1].isEmpty()) end--
        return parts.subList(first, end).toTypedArray()
    }
}
