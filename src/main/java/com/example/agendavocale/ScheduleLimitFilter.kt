/*
 * True only for times before now minus the window; e.g. now=10000, window=3000 gives 6999 true and
 * 7000 false.
 */
package com.example.agendavocale

class ScheduleLimitFilter(private val now: Long, private val windowMs: Long) : (Long) -> Boolean {
    override fun invoke(time: Long): Boolean = time < now - windowMs
}
