/*
 * Records an owner, optional member place, override flag and supertype places.
 */
package com.altatix.sourceparser.declaration

import com.altatix.sourceparser.usage.UsagePlace

data class SupertypeMember(val owner: String, val member: UsagePlace?, val overrides: Boolean, val supertypes: List<UsagePlace>)
