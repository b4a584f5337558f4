/*
 * Checks SourceParser.parse on small files in many languages. It covers the symbols, with their
 * kinds, ids, lines, signatures, parameters and control-flow blocks, and the calls, with their
 * receiver, receiver type, place and the held and constructs flags. It also covers the chunks and
 * the type references, split into typeRefs and ownTypeRefs. Sources are trimmed of shared
 * indentation with no newline added, so lines are 1-based and call columns 0-based within the
 * trimmed text. The cases show how each language's constructors, methods, top-level functions,
 * supertypes and field types are recognised.
 */
package app.parse

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedParameter
import com.altatix.sourceparser.parse.ParsedSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SourceParserTest {
  /**
   * Unlike the other parse helpers, no trailing newline is appended.
   */
  private fun parse(path: String, lang: Language, text: String): ParsedSource =
    SourceParser.parse(path, lang, text.trimIndent())

  private fun ParsedSource.kinds(): List<String> = symbols.map { "${it.qualified}:${it.kind}" }

  /**
   * Fails the test unless exactly one call has the name.
   */
  private fun ParsedSource.call(name: String) = calls.single { it.name == name }

  @Test
  fun `parse reads symbols, calls, chunks and type references of a file`() {
    val text = """
      package com.shop;

      import com.shop.db.Store;

      public class Shop extends Base {
          private Store store;
          private Shop parent;

          public Shop(Store store) {
              this.store = new Store();
          }

          public Item find(String id, int count) {
              Item x = this.store.find(id);
              if (x == null) {
                  return null;
              }
              for (int i = 0; i < count; i++) {
                  log(i);
              }
              return x;
          }

          void log(int n) {
          }
      }
    """
    val r = parse("src/Shop.java", Language.JAVA, text)
    assertEquals("com.shop", r.pkg)
    assertFalse(r.hasError)
    // The trimmed block has 26 lines, and the last one is the closing brace with no newline after
    // it.
    assertEquals(26, r.lines)
    assertEquals(listOf("Shop:class", "Shop.Shop:constructor", "Shop.find:method", "Shop.log:method"), r.kinds())

    val find = r.symbols.single { it.name == "find" }
    // a key seen once is hashed without an ordinal
    assertEquals(SourceParser.shortHash("src/Shop.java|Shop.find|method"), find.id)
    assertEquals(listOf("Shop", "13", "22"), listOf(find.owner, "${find.startLine}", "${find.endLine}"))
    // The signature stops before the body's opening brace.
    assertEquals("public Item find(String id, int count)", find.signature)
    // The snippet runs to the closing brace and keeps that line's 4-space indentation.
    assertTrue(find.snippet.startsWith("public Item find(") && find.snippet.endsWith("return x;\n    }"))
    assertEquals(listOf(ParsedParameter("id", "String"), ParsedParameter("count", "int")), find.parameters)
    assertEquals(listOf("entry", "assign", "branch", "return", "loop", "call", "return"), find.blocks.map { it.kind })
    assertEquals(listOf(13, 14, 15, 16, 18, 19, 21), find.blocks.map { it.line })

    val through = r.call("find")
    assertEquals(find.id, through.callerId)
    // The receiver is the field store reached through this, its type comes from the Store field
    // declaration, and arguments holds the argument text.
    assertEquals(listOf("store", "Store", "id"), listOf(through.receiver, through.receiverType, through.arguments))
    assertEquals(14 to 28, through.nameLine to through.nameColumn)
    // held because the call goes through a field of the instance.
    assertTrue(through.held && !through.constructs)
    val created = r.call("Store")
    assertTrue(created.constructs && !created.held)
    // In "        this.store = new Store();", 8 spaces plus 17 characters place Store at column
    // 25.
    assertEquals(10 to 25, created.nameLine to created.nameColumn)
    // log(i) has no receiver field, so it is not held.
    assertFalse(r.call("log").held)

    assertEquals(
      listOf("function 9-11 Shop.Shop", "function 13-22 Shop.find", "function 24-25 Shop.log", "class 5-8 Shop", "header 1-4 null"),
      r.chunks.map { "${it.kind} ${it.startLine}-${it.endLine} ${it.symbolName}" },
    )
    val refs = r.typeRefs.map { "${it.kind} ${it.qualifier}.${it.name}@${it.line}" }
    // Only the import carries a qualifier; the Base supertype and the Item return type have none.
    assertTrue(refs.containsAll(listOf("import com.shop.db.Store@3", "supertype null.Base@5", "type null.Item@13")), "$refs")
    // A reference to a type this file declares, Shop as the type of parent, goes to ownTypeRefs.
    assertEquals(listOf("type Shop@7"), r.ownTypeRefs.map { "${it.kind} ${it.name}@${it.line}" })
  }

  @Test
  fun `a file with a syntax error keeps what could be read`() {
    val r = parse("Broken.java", Language.JAVA, """
      class Broken {
          void ok(int a) { run(a); }
          void bad( { x = ; }
      }
    """)
    assertTrue(r.hasError)
    // The class and the method before the broken one are still read.
    assertTrue(r.kinds().containsAll(listOf("Broken:class", "Broken.ok:method")), "${r.kinds()}")
    assertEquals(2, r.call("run").line)
  }

  @Test
  fun `constructors, methods and functions are told apart`() {
    val py = parse("shop.py", Language.PYTHON, """
      class Shop:
          def __init__(self):
              self.repo = Repo()
              repo()
          def run(self): pass
      def top(): pass
    """)
    // A Python __init__ is a constructor, and a function outside any class is qualified by the
    // file name without its extension.
    assertEquals(listOf("Shop:class", "Shop.__init__:constructor", "Shop.run:method", "shop.top:function"), py.kinds())
    // The capitalised Repo() counts as construction and the lowercase repo() does not.
    assertTrue(py.call("Repo").constructs)
    assertFalse(py.call("repo").constructs)

    val cpp = parse("a.cpp", Language.CPP, "class Shop { public: Shop(int n) {} void log() {} };")
    // A C++ member named after its class is a constructor.
    assertEquals(listOf("Shop:class", "Shop.Shop:constructor", "Shop.log:method"), cpp.kinds())

    // A secondary constructor holds its statements without a block.
    val kt = parse("a.kt", Language.KOTLIN, """
      class A(val n: Int) {
          constructor() : this(1) {
              go()
          }
      }
    """)
    assertEquals(listOf("A:class", "A.constructor:constructor"), kt.kinds())
    // symbols[1] is the secondary constructor, whose qualified name is A.constructor.
    assertEquals(listOf("entry", "call"), kt.symbols[1].blocks.map { it.kind })

    val go = parse("pt.go", Language.GO, """
      package pt
      type Pt struct { X int }
      func New() *Pt { return &Pt{X: 1} }
      func (p *Pt) Get() int { return p.X }
    """)
    // A top-level Go func is qualified by its package, a method by its receiver's type, and the
    // &Pt{X: 1} literal constructs Pt.
    assertEquals(listOf("Pt:struct", "pt.New:function", "Pt.Get:method"), go.kinds())
    assertTrue(go.call("Pt").constructs)

    val rb = parse("s.rb", Language.RUBY, """
      class Shop
        def initialize; @s = Store.new(1); end
      end
    """)
    assertEquals(listOf("Shop:class", "Shop.initialize:constructor"), rb.kinds())
    // Store.new(1) counts as constructing Store.
    assertTrue(rb.call("Store").constructs)
  }

  @Test
  fun `receiver type comes from the field's declared or constructed type`() {
    val kt = parse("a.kt", Language.KOTLIN, """
      class Shop(private val store: Store) {
          private val cache = Cache()
          fun run(x: String) {
              store.find(x)
              this.cache.get(x)
          }
      }
    """)
    // The receiver types come from the constructor parameter's declared type and from the
    // property's Cache() initializer.
    assertEquals("Store", kt.call("find").receiverType)
    assertEquals("Cache", kt.call("get").receiverType)

    val go = parse("s.go", Language.GO, """
      package s
      type Shop struct { store *db.Store }
      func (s *Shop) Find(id string) { s.store.Find(id) }
    """)
    // The pointer field *db.Store gives the receiver type Store.
    assertEquals(listOf("store", "Store"), go.call("Find").let { listOf(it.receiver, it.receiverType) })
    // A qualified field type gives its last name.
    val java = parse("B.java", Language.JAVA, "class B {\n  java.util.List<String> names;\n  void run() { names.add(1); }\n}")
    // The type argument is dropped as well, so java.util.List<String> gives List.
    assertEquals("List", java.call("add").receiverType)
  }

  @Test
  fun `blocks read a short-form body and name a null-safe call`() {
    // A Julia short-form definition, whose body is a single expression, still gives an entry block
    // followed by a call block.
    val jl = parse("a.jl", Language.JULIA, "show(io, p) =\n    print(io, p.x)")
    assertEquals(listOf("entry", "call"), jl.symbols.single().blocks.map { it.kind })
    val php = parse("a.php", Language.PHP, "<?php\nfunction run(\$a) {\n    \$a?->repo?->save(1);\n}")
    // The title names the last method of the null-safe chain.
    assertEquals("Call save()", php.symbols.single().blocks.last().title)
  }

  @Test
  fun `held marks calls through a field the instance holds`() {
    val ts = parse("a.ts", Language.TYPESCRIPT, """
      class Shop {
        constructor(private store: Store) {}
        run(x: string, other: Store) {
          this.store.find(x);
          other.save(x);
          this.log(x);
        }
        log(x: string) {}
      }
    """)
    // store is a constructor parameter property, so this.store.find is held; save goes through a
    // parameter, and this.log calls a method and not a field.
    assertTrue(ts.call("find").held)
    assertFalse(ts.call("save").held)
    assertFalse(ts.calls.single { it.name == "log" }.held)

    val py = parse("a.py", Language.PYTHON, """
      class Shop:
          def __init__(self, repo):
              self.repo = repo
          def run(self, x):
              self.repo.save(x)
              self.log(x)
    """)
    // A field assigned in __init__ makes self.repo.save held.
    assertTrue(py.call("save").held)
    assertFalse(py.call("log").held)

    val rs = parse("a.rs", Language.RUST, """
      struct Shop { store: Store }
      impl Shop { fn run(&self, x: u32) { self.store.find(x); } }
    """)
    // The struct field declared as Store gives both held and the receiver type.
    assertEquals(listOf("true", "Store"), rs.call("find").let { listOf("${it.held}", it.receiverType) })
  }

  @Test
  fun `bodiless C and C++ declarations are no types`() {
    val c = parse("a.c", Language.C, """
      struct Fwd;
      enum E;
      struct Def { int a; };
      typedef enum { A, B } Letter;
    """)
    // The forward declarations struct Fwd and enum E give no symbols, and the anonymous typedef
    // enum takes the typedef name Letter.
    assertEquals(listOf("Def:struct", "Letter:enum"), c.kinds())
    // A bodiless `struct Fwd` names a type; a definition's or typedef's own name does not.
    assertEquals(listOf("Fwd", "E"), (c.typeRefs + c.ownTypeRefs).map { it.name })
    val cpp = parse("a.cpp", Language.CPP, "class Fwd;\nclass Def { int a; };")
    // class Fwd; gives no symbol either.
    assertEquals(listOf("Def:class"), cpp.kinds())
  }

  @Test
  fun `bases make python enums and protocols, and become supertype references`() {
    val r = parse("a.py", Language.PYTHON, """
      import enum
      class Color(enum.Enum):
          RED = 1
      class Shade(Color):
          DARK = 2
      class Shape(Protocol):
          pass
      class Plain(Base):
          pass
    """)
    // Shade counts as an enum because its base Color is one in the same file, and a Protocol base
    // makes an interface.
    assertEquals(listOf("Color:enum", "Shade:enum", "Shape:interface", "Plain:class"), r.kinds())
    assertEquals(
      listOf("Enum@2", "Protocol@6", "Base@8"),
      r.typeRefs.filter { it.kind == "supertype" }.map { "${it.name}@${it.line}" },
    )
    // The base Color is declared in this file, so it goes to ownTypeRefs and not to the supertype
    // list.
    assertEquals(listOf("Color@4"), r.ownTypeRefs.map { "${it.name}@${it.line}" })
    // TypeScript extends an expression, not a type identifier.
    val ts = parse("a.ts", Language.TYPESCRIPT, "class A extends Base implements I {}")
    assertEquals(listOf("Base", "I"), ts.typeRefs.filter { it.kind == "supertype" }.map { it.name })
    val js = parse("a.js", Language.JAVASCRIPT, "class A extends Base {}")
    assertEquals(listOf("Base"), js.typeRefs.filter { it.kind == "supertype" }.map { it.name })
    // Only a base's own name is a supertype: its type arguments are plain type references.
    val generic = mapOf(
      "A.java" to "class Order implements Comparable<Order>, Supplier<Item> { }",
      "A.kt" to "class Order : Comparable<Order>, Base<Item>() { }",
      "a.ts" to "class Cart extends Base<Item> implements Iterable<Line> { }",
      "a.swift" to "class V: Box<Item> {}",
      "a.scala" to "class A extends B[Item] with C",
      "a.py" to "class Repo(Generic[T], models.Model):\n    pass",
      // A qualified base ends in its last name, every name of a list is a base, and a keyword argument is none.
      "app.jsx" to "class App extends React.Component {}",
      "app.ts" to "class App extends React.Component<Props> {}",
      "i.php" to "<?php\ninterface I extends J, K {}\nclass A extends B implements C, D, E {}",
      "t.py" to "class Q(Base, metaclass=Meta):\n    pass",
      "d.dart" to "class A extends B implements I, J {}",
      // A generic annotation names itself and each of its types once.
      "s.py" to "def find(items: Dict[str, Item]) -> Optional[Item]:\n    pass",
    )
    assertEquals(
      listOf(
        "Comparable Supplier | Item Order", "Comparable Base | Item Order", "Base Iterable | Item Line", "Box | Item", "B C | Item", "Generic Model | ",
        "Component | ", "Component | Props", "J K B C D E | ", "Base | ", "B I J | ", " | Dict str Item Optional Item",
      ),
      generic.map { (path, text) ->
        val refs = parse(path, Language.fromPath(path) { text }!!, text).let { it.typeRefs + it.ownTypeRefs }
        // partition puts supertypes first and every other reference second; for A.java that gives
        // "Comparable Supplier | Item Order", with Order listed after Item because it comes from
        // ownTypeRefs.
        refs.partition { it.kind == "supertype" }.toList().joinToString(" | ") { part -> part.joinToString(" ") { it.name } }
      },
    )
  }

  @Test
  fun `parameters have names and types without the instance`() {
    fun params(path: String, lang: Language, text: String, name: String) =
      parse(path, lang, text).symbols.single { it.name == name }.parameters.map { "${it.name}:${it.type}" }

    // self is dropped, and the untyped n has an empty type.
    assertEquals(listOf("x:str", "n:"), params("a.py", Language.PYTHON, "class A:\n def f(self, x: str, n): pass", "f"))
    // &self is dropped, and the type text keeps its &.
    assertEquals(listOf("x:&str"), params("a.rs", Language.RUST, "impl A { fn f(&self, x: &str) {} }", "f"))
    assertEquals(listOf("a:Int", "b:String"), params("a.kt", Language.KOTLIN, "fun f(a: Int, b: String) {}", "f"))
    assertEquals(listOf("a:string", "b:int"), params("a.go", Language.GO, "package a\nfunc f(a string, b int) {}", "f"))
    // An arrow function takes the name of the const it is assigned to.
    assertEquals(listOf("a:number"), params("a.ts", Language.TYPESCRIPT, "const f = (a: number) => a;", "f"))
    // A reference declarator has no declarator field; the name is found below it.
    assertEquals(listOf("n:int"), params("a.cpp", Language.CPP, "Store& get(int n) { return s; }", "get"))
    // The default value in b = 1 leaves b's type empty.
    assertEquals(listOf("a:", "b:"), params("a.rb", Language.RUBY, "def f(a, b = 1)\nend", "f"))
  }

  @Test
  fun `parseCalls reads every call of a tree`() {
    // This overload takes the language as a string and returns a tree, and parseCalls finds calls
    // both at top level and inside f.
    val tree = SourceParser.parse("python", "setup()\ndef f():\n    run(1)\n")
    assertEquals(listOf("setup", "run"), SourceParser.parseCalls(Language.PYTHON, tree).map { it.name })
  }
}
