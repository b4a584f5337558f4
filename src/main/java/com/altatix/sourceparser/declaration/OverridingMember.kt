/*
 * Describes an overriding member by name, optional arity, owner and supertype places.
 */
package com.altatix.sourceparser.declaration

import com.altatix.sourceparser.usage.UsagePlace

data class OverridingMember(
    val name: String,
    val arity: Int?,
    val owner: String,
    val supertypes: List<UsagePlace>,
)
