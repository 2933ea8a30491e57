/*
 * Identifies a build by name, branch and commit and checks the name against regular expressions.
 */
package com.welvetix.pos.type

import com.welvetix.pos.plugin.Plugin

class Version(val name: String, val branch: String, val commit: String) {

    override fun toString(): String = "${this.name} [${this.branch}:${this.commit}]"

    /**
     * The regex must match the whole name, so `5\..*` matches 5.0 while 5 alone does not.
     */
    fun matches(pattern: String): Boolean = pattern.toRegex() matches this.name

    fun matches(target: Plugin.TargetApi): Boolean = target.toString().toRegex() matches this.name
}
