/*
 * Links a subtype name to a single usage place.
 */
package com.altatix.sourceparser.declaration

import com.altatix.sourceparser.usage.UsagePlace

data class SubtypeDeclaration(val name: String, val place: UsagePlace)
