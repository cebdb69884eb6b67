/*
 * Renders a parsed proto file back into proto3 source text. formatFile builds a flat list of Line
 * values, each holding an indent depth and its text. The list runs in order: head comments, the
 * syntax line, imports, the package and then the top-level types. Messages recurse into their
 * nested types before their fields and oneofs. formatFileToString then prefixes each line with the
 * indent string repeated depth times and ends it with a newline.
 */
package jalmenex.pbjson.proto

class ProtoFormatter {

  case class Line(indentLevel: Int, content: String)

  /**
   * Blank lines keep their indent level, so formatFileToString writes indent-only whitespace for
   * them at depths above zero.
   */
  def emptyLines(indentLv: Int, count: Int = 1): List[Line] = List.fill(count)(Line(indentLv, ""))

  /**
   * Each raw comment becomes one "//" line at the given depth; an empty list yields no lines.
   */
  def formatComments(indentLv: Int, comments: List[RawCommentLine], file: AccurateProtoFile): List[Line] = {
    comments.map { c =>
      Line(indentLv, s"// ${c.content}")
    }
  }

  def formatSyntax(indentLv: Int, file: AccurateProtoFile): List[Line] = {
    Line(indentLv, "syntax = \"proto3\";") :: emptyLines(indentLv)
  }

  def formatPackage(indentLv: Int, file: AccurateProtoFile): List[Line] = {
    // With no package, the content is empty, so a blank line is still written, followed by the
    // usual extra blank line.
    val content = file
      .filePackage
      .map{l => 
        s"package ${l.toList.mkString(".")};"
      }
      .getOrElse("")

    Line(indentLv, content) :: emptyLines(indentLv)
  }

  def formatMessageItem(indentLv: Int, item: AccurateMessageItem, file: AccurateProtoFile): List[Line] = {
    item match {
      case f: AccurateMessageField => formatMessageField(indentLv, f, file)
      case o: AccurateMessageOneof => formatMessageOneof(indentLv, o, file)
    }
  }

  def formatTypeName(typ: AccurateType, file: AccurateProtoFile): String = {
    val pkgPart = typ.fullCodeNamePackagePart
    val filePkg = file.filePackage.map(_.toList).getOrElse(Nil)

    val pkgStr = {
      // List prefix test: file package a.b.c with a type in a.b gives just the code name; a type
      // in x.y gives "x.y.Name". An empty type package also matches, so no prefix is written.
      if (filePkg.startsWith(pkgPart)) { //same package
        ""
      } else {
        // The trailing "." joins the package to the code name.
        pkgPart.mkString("", ".", ".")
      }
    }
    pkgStr + typ.codeName
  }

  def formatMessageField(indentLv: Int, f: AccurateMessageField, file: AccurateProtoFile): List[Line] = {
    val repeated = if (f.isRepeated) {
      "repeated "
    } else {
      ""
    }

    // Field comments come first, then the declaration line, with "repeated " prepended when
    // needed.
    List(
      formatComments(indentLv, f.comments, file),
      List(Line(indentLv, s"${repeated}${formatTypeName(f.typ, file)} ${f.codeName} = ${f.num};"))
    ).flatten
  }

  def formatMessageOneof(indentLv: Int, o: AccurateMessageOneof, file: AccurateProtoFile): List[Line] = {
    List(
      formatComments(indentLv, o.comments, file),
      List(Line(indentLv, s"oneof ${o.codeName} {")),
      o.fields.flatMap{f =>
        formatMessageOneofField(indentLv + 1, f, file)
      },
      List(Line(indentLv, "}")),
      emptyLines(indentLv)
    ).flatten
  }

  def formatMessageOneofField(indentLv: Int, f: AccurateMessageOneofField, file: AccurateProtoFile): List[Line] = {
    List(
      formatComments(indentLv, f.comments, file),
      List(Line(indentLv, s"${formatTypeName(f.typ, file)} ${f.codeName} = ${f.num};"))
    ).flatten
  }

  def formatMessage(indentLv: Int, m: AccurateMessage, file: AccurateProtoFile): List[Line] = {
    List(
      formatComments(indentLv, m.comments, file),
      List(Line(indentLv, s"message ${m.codeName} {")),
      //nested user defined types
      formatUserDefinedTypes(indentLv + 1, m.userDefinedTypes, file),
      //items
      m.items.flatMap {i =>
        formatMessageItem(indentLv + 1, i, file)
      },
      List(Line(indentLv, "}")),
      emptyLines(indentLv)
    ).flatten
  }

  def formatEnumField(indentLv: Int, f: AccurateEnumField, file: AccurateProtoFile): List[Line] = {
    List(
      formatComments(indentLv, f.comments, file),
      List(Line(indentLv, s"${f.codeName} = ${f.value};"))
    ).flatten
  }

  def formatEnum(indentLv: Int, e: AccurateEnum, file: AccurateProtoFile): List[Line] = {
    List(
      formatComments(indentLv, e.comments, file),
      List(Line(indentLv, s"enum ${e.codeName} {")),
      e.fields.flatMap{f =>
        formatEnumField(indentLv + 1, f, file)
      },
      List(Line(indentLv, "}")),
      emptyLines(indentLv)
    ).flatten
  }

  def formatUserDefinedTypes(indentLv: Int, udts: List[AccurateUserDefinedType], file: AccurateProtoFile): List[Line] = {
    // Sorting by source line, then column, restores declaration order, since formatFile passes the
    // values of a map whose order is not tied to the source.
    udts.sortBy(u => (u.pos.line, u.pos.column)).flatMap {
      case m: AccurateMessage =>
        formatMessage(indentLv, m, file)

      case e: AccurateEnum =>
        formatEnum(indentLv, e, file)
    }
  }

  def formatImports(indentLv: Int, imports: List[AccurateProtoFile], file: AccurateProtoFile): List[Line] = {
    imports.map { f =>
      // Each imported file is named by its fileName, in list order.
      Line(indentLv, s"""import "${f.fileName}";""")
    }
  }

  def formatFile(file: AccurateProtoFile): List[Line] = {
    List(
      formatComments(0, file.headComments, file),
      formatSyntax(0, file),
      formatImports(0, file.imports, file),
      formatPackage(0, file),
      formatUserDefinedTypes(0, file.userDefinedTypes.values.toList, file)
    ).flatten
  }

  def formatFileToString(protoFile: AccurateProtoFile, indent: String): String = {
    val builder = StringBuilder.newBuilder

    val lines = formatFile(protoFile)

    for (Line(indentLv, content) <- lines) {
      
      // At level zero the range 1 to 0 is empty, so nothing is added; level 2 with indent "  "
      // gives four spaces.
      for(i <- 1 to indentLv) {
        builder.append(indent)
      }
      builder.append(content)
      builder.append("\n")

    }

    builder.toString
  }
}

object ProtoFormatter {
  def apply(): ProtoFormatter = {
    new ProtoFormatter()
  }
}
