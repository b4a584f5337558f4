/*
 * Pairs a type name with the places of its supertypes.
 */
package com.altatix.sourceparser.declaration

import com.altatix.sourceparser.usage.UsagePlace

data class DeclaredType(
    val name: String,
    val supertypes: List<UsagePlace>,
)
