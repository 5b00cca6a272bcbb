/*
 * Immutable holder with string r, flags sp and hg, and list ex.
 */
package ai.ralvabex.app

class Reading(val r: String, val sp: Boolean, val hg: Boolean, val ex: List<String>)
