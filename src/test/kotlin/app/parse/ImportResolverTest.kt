/*
 * Checks how SourceParser.parseTypes reads a file's types, package and imports, and how
 * ImportResolver.resolveImports turns import statements into an ordered list of modules with no
 * repeats. Both helpers trim the raw block's indentation and add a final newline. The types helper
 * renders each type as owner/name:kind, with an empty owner for a top-level type. The cases cover
 * the import forms of many languages: aliases, wildcards, static imports, brace selectors, Rust
 * use trees, script tags in HTML, and constant require and import() calls.
 */
package app.parse

import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportResolverTest {
  /**
   * trimIndent strips the shared indentation of the triple-quoted block, so every statement starts
   * at column 0.
   */
  private fun imports(lang: Language, text: String) = ImportResolver.resolveImports(lang, text.trimIndent() + "\n")

  private fun types(lang: Language, text: String) =
    SourceParser.parseTypes(lang, text.trimIndent() + "\n").types.map { "${it.owner}/${it.name}:${it.kind}" }

  @Test
  fun `parseTypes gives a file's types, package, imports and error flag`() {
    val file = SourceParser.parseTypes(Language.JAVA, """
      package com.shop;
      import java.util.List;
      import java.util.*;
      import static java.util.Collections.sort;
      public class Shop { interface Store {} enum Size { S } }
    """.trimIndent())
    assertEquals("com.shop", file.pkg)
    assertFalse(file.hasError)
    assertEquals(listOf("Shop", "Store", "Size"), file.types.map { it.name })
    // The nested Store and Size are owned by Shop, and the top-level Shop has an empty owner.
    assertEquals(listOf("", "Shop", "Shop"), file.types.map { it.owner })
    assertEquals(listOf("class", "interface", "enum"), file.types.map { it.kind })
    // The qualifier is the package, the name the class (a static import's too) or `*`.
    assertEquals(
      listOf("java.util" to "List", "java.util" to "*", "java.util" to "Collections"),
      file.imports.map { it.qualifier to it.name },
    )
    assertEquals(listOf(2, 3, 4), file.imports.map { it.line })
    // An unclosed brace sets hasError.
    assertTrue(SourceParser.parseTypes(Language.JAVA, "class A {").hasError)
  }

  @Test
  fun `resolveImports gives the modules a file imports, once each, in order`() {
    // The repeated a.b.C is dropped and keeps its first position, the alias leaves x.y.Z
    // unchanged, and the wildcard gives its package a.b.
    assertEquals(listOf("a.b.C", "a.b", "x.y.Z"), imports(Language.KOTLIN, """
      package p
      import a.b.C
      import a.b.*
      import x.y.Z as W
      import a.b.C
    """))
    // A from-import gives its module and not the imported names, the relative ..pkg keeps its
    // dots, and the second sys is dropped.
    assertEquals(listOf("os.path", "sys", "collections", "..pkg"), imports(Language.PYTHON, """
      import os.path as osp, sys
      from collections import OrderedDict as OD, defaultdict
      from ..pkg import *
      import sys
    """))
    // The aliased and dot imports keep their plain paths, and the grouped fmt repeats the first
    // one.
    assertEquals(listOf("fmt", "net/http", "strings"), imports(Language.GO, """
      package main
      import "fmt"
      import (
        h "net/http"
        . "strings"
        "fmt"
      )
    """))
    // The brace selector gives a.b once, a.b._ repeats it, and c.d follows it on the same line.
    assertEquals(listOf("a.b.C", "a.b", "c.d"), imports(Language.SCALA, """
      import a.b.C
      import a.b.{D, E => F}
      import a.b._, c.d
    """))
    // The text/template script is skipped, while a module script's require argument counts.
    assertEquals(listOf("mod1", "mod2"), imports(Language.HTML, """
      <script>import x from "mod1";</script>
      <script type="text/template">import y from "skipped";</script>
      <script type="module">const z = require("mod2");</script>
    """))
    // A Dockerfile yields no modules, not even its FROM image.
    assertEquals(emptyList<String>(), imports(Language.DOCKERFILE, "FROM alpine:3.20\nRUN apk add curl \\\n  git"))
  }

  @Test
  fun `script imports add constant require and import() arguments only`() {
    val source = """
      import React, { useState as us } from "react";
      import * as path from 'path';
      import "./side-effect";
      import fs = require("fs");
      const a = require("lib-a"), b = require(name);
      const lazy = import("./lazy");
      const t = require(`mod-${'$'}{v}`);
      import { other } from "react";
    """
    // The list covers default and named imports, a namespace import, a side-effect import, the
    // TypeScript import-equals form, a literal require and a dynamic import(); require(name), the
    // template literal and the second react are absent.
    val expected = listOf("react", "path", "./side-effect", "fs", "lib-a", "./lazy")
    assertEquals(expected, imports(Language.TYPESCRIPT, source))
    // The import-equals line is removed from the JavaScript source and fs from the expected list,
    // because only TypeScript accepts that form.
    assertEquals(expected - "fs", imports(Language.JAVASCRIPT, source.replace("import fs = require(\"fs\");", "")))
  }

  @Test
  fun `a wildcard keeps its package and a single static import drops its member`() {
    val java = """
      import static java.util.Collections.sort;
      import static java.lang.Math.*;
      import java.io.*;
    """
    assertEquals(listOf("java.util.Collections", "java.lang.Math", "java.io"), imports(Language.JAVA, java))
    // Groovy gives the same modules for the same statements without semicolons.
    assertEquals(listOf("java.util.Collections", "java.lang.Math", "java.io"), imports(Language.GROOVY, java.replace(";", "")))
  }

  @Test
  fun `Rust use trees are expanded and extern crates kept`() {
    // Inside hash_map::{Entry, self}, self names hash_map itself; std::io::* gives std::io, the
    // alias is dropped, extern crate keeps serde, and a top-level brace splits into crate::a::b
    // and c.
    assertEquals(
      listOf(
        "std::collections::HashMap", "std::collections::hash_map::Entry", "std::collections::hash_map",
        "std::io", "crate::a::b", "serde", "c",
      ),
      imports(Language.RUST, """
        use std::collections::{HashMap, hash_map::{Entry, self}};
        use std::io::*;
        use crate::a::b as x;
        extern crate serde;
        use {crate::a::b, c};
      """),
    )
  }

  @Test
  fun `export default adds a default type, inline or named elsewhere`() {
    // A named default class gives a default entry first and then its own name.
    assertEquals(listOf("/default:class", "/Widget:class"), types(Language.TYPESCRIPT, "export default class Widget {}"))
    assertEquals(listOf("/default:class"), types(Language.TYPESCRIPT, "export default class {}"))
    // export default Shape, written before the interface, still adds default:interface after it,
    // while export default helper names no type and adds nothing.
    assertEquals(
      listOf("/Shape:interface", "/default:interface"),
      types(Language.TYPESCRIPT, "export default Shape;\ninterface Shape {}\nexport default helper;"),
    )
    // A default-exported function is no type.
    assertEquals(listOf("/A:class"), types(Language.JAVASCRIPT, "export class A {}\nexport default function f() {}"))
  }

  @Test
  fun `namespaces add no type and impl blocks own their contents`() {
    // A namespace is not an owner, so A has an empty owner.
    assertEquals(listOf("/A:class"), types(Language.CPP, "namespace ns { class A {}; }"))
    // The impl block makes S the owner of Local, even though Local is declared inside fn f.
    assertEquals(
      listOf("/S:struct", "S/Local:struct"),
      types(Language.RUST, "struct S;\nimpl S { fn f() { struct Local; } }"),
    )
  }
}
