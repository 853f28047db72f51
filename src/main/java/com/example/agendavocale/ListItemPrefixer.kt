/*
 * Prefixes a line with a dash, e.g. "latte" becomes "- latte".
 */
package com.example.agendavocale

object ListItemPrefixer : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = "- $line"
}
