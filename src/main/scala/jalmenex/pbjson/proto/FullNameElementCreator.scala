/*
 * Resolves the type names used in parsed proto files into fully qualified name paths and builds
 * full-name elements from raw ones. DeclarationEnv is a stack of scopes: initEnvironment creates
 * one layer per package level and adds what imported files declare, and convertMessage pushes one
 * more layer per message. Field types are resolved by searching that stack from the innermost
 * scope outward. Each converted enum or message is entered into a TryNameMap keyed by its full
 * name, and convertImportTree converts a file's imports before the file itself.
 */
package jalmenex.pbjson.proto

import cats.data.NonEmptyList
import jalmenex.pbjson.proto.RawTypes.NamedType
import jalmenex.pbjson._
import jalmenex.pbjson.ListOps._
import jalmenex.pbjson.ShowFullName._
import jalmenex.pbjson.proto.ShowFullNameProtoElement._

import scala.util.Try

/**
 * nameStack is kept innermost first, so toString reverses it to print a root-first dotted path
 * such as "a.b".
 */
case class DeclarationEnvLayer(nameStack: List[String], declarations: Set[String]) {
  override def toString: String = {
    s"layer(${nameStack.reverse.mkString(".")}): { ${declarations.mkString(", ")} }"
  }
}

/*
 * This class records declared names.
 * The head of 'layers' is the innermost scope; each layer holds its name stack
 * (innermost name first) and the names declared in that scope.
 */
case class DeclarationEnv(layers: NonEmptyList[DeclarationEnvLayer]) {
  /**
   * The new layer's stack is the current innermost stack with name prepended, e.g. head stack
   * List("b","a") with "M" gives List("M","b","a").
   */
  def pushLayer(name: String, declarations: Set[String]): DeclarationEnv = {
    val newEnvLayer = DeclarationEnvLayer(name :: layers.head.nameStack, declarations)
    DeclarationEnv(newEnvLayer :: layers)
  }

  def pushLayer(message: RawMessage): DeclarationEnv = {
    pushLayer(message.name.content, message.userDefinedTypes.map(_.name.content).toSet)
  }

  /**
   * Takes the first layer, innermost first, that declares name and returns that layer's stack plus
   * name in root-first order. Example: the layer with stack List("a") declares "Foo", so the
   * result is ("a","Foo"). A name no layer declares comes back alone, as a root-level name.
   */
  def convertFullName(name: String): NonEmptyList[String] = {
    layers
      .find(_.declarations(name))
      .map { l =>
        NonEmptyList(name, l.nameStack).reverse
      }
      .getOrElse(NonEmptyList.of(name))
  }

  def fullNameStack: List[String] = layers.head.nameStack

  override def toString: String = {
    layers.map(_.toString).toList.mkString("\n")
  }
}

// scalastyle:off number.of.methods
class FullNameElementCreator {
  type MyNameMap[+T] = TryNameMap[T, NonEmptyList[String], FullNameUserDefinedType]
  private def myTypeHint                               = TryNameMap.typeHint[NonEmptyList[String], FullNameUserDefinedType]
  private implicit class ProtoIdentifierOps(id: RawIdentifier) {
    /**
     * The result is innermost first (name, then the enclosing scopes), unlike convertFullName,
     * which returns root first.
     */
    def fullNameStackOf(env: DeclarationEnv): NonEmptyList[String] = NonEmptyList(id.content, env.fullNameStack)
  }

  def convertType(fieldType: RawType, env: DeclarationEnv): FullNameType = {
    fieldType match {
      case RawTypes.BaseType(baseType) => FullNameTypes.BaseType(baseType)
      // Only the first segment of a relative name is looked up in env and the remaining segments
      // are appended as written: "Outer.Inner" with Outer declared under stack ("a") resolves to
      // ("a","Outer","Inner"). A name marked fromRoot is used unchanged.
      case NamedType(name, fromRoot) =>
        if (fromRoot) {
          FullNameTypes.NamedType(name.map(_.content))
        } else {
          FullNameTypes.NamedType(env.convertFullName(name.head.content) ++ name.tail.map(_.content))
        }
    }
  }

  def convertOneofFields(
      fields: List[RawMessageOneofField],
      env: DeclarationEnv,
      fileName: String
  ): List[FullNameMessageOneofField] =
    // Each fold prepends, and the final reverse restores the source order of the fields.
    fields.foldLeft(List.empty[FullNameMessageOneofField]) {
      case (result, f @ RawMessageOneofField(typ, name, _, _)) =>
        FullNameMessageOneofField(name.content, fileName, convertType(typ, env), f) :: result
    }.reverse

  def convertMessageItems(
      items: List[RawMessageItem],
      env: DeclarationEnv,
      fileName: String,
  ): List[FullNameMessageItem] = {
    items.foldLeft(List.empty[FullNameMessageItem]) {
      case (result, f @ RawMessageField(_, typ, name, _, _)) =>
        FullNameMessageField(name.content, fileName, convertType(typ, env), f) :: result
      case (result, f @ RawMessageOneof(name, fields, _)) =>
        FullNameMessageOneof(
          name.content,
          fileName,
          convertOneofFields(fields, env, fileName),
          f,
        ) :: result
    }.reverse
  }

  def convertMessage(
      message: RawMessage,
      env: DeclarationEnv,
      pkg: List[String],
      fileName: String,
  ): MyNameMap[FullNameMessage] = {
    // Nested types and fields are resolved in msgEnv, so names declared inside the message take
    // precedence over outer ones. The message's own full name uses the outer env, giving its name
    // prepended to the enclosing stack.
    val msgEnv = env.pushLayer(message)
    for {
      // Nested types are converted and inserted first, so a failure there ends the chain before
      // any items are converted.
      udts <- convertUserDefinedTypes(message.userDefinedTypes, msgEnv, pkg, fileName)
    } yield {
      val items = convertMessageItems(message.items, msgEnv, fileName)
      FullNameMessage(
        fullNameStack = message.name.fullNameStackOf(env),
        packageName = pkg,
        fileName = fileName,
        items = items,
        userDefinedTypes = udts,
        origin = message,
      )
    }
  }

  def convertEnum(enum: RawEnum, env: DeclarationEnv, pkg: List[String], fileName: String): FullNameEnum = {
    val fs = enum.fields.map {
      case f @ RawEnumField(name, _, _) =>
        FullNameEnumField(name.content, fileName, f)
    }
    FullNameEnum(
      fullNameStack = enum.name.fullNameStackOf(env),
      packageName = pkg,
      fileName = fileName,
      fields = fs,
      origin = enum,
    )
  }

  def convertUserDefinedTypes(
      udts: List[RawUserDefinedType],
      env: DeclarationEnv,
      pkg: List[String],
      fileName: String
  ): MyNameMap[List[FullNameUserDefinedType]] =
    // The fold begins with a successful empty list and threads one shared name map through every
    // type at this level.
    udts
      .foldLeft(myTypeHint.flatMap(_ => TryNameMap.success(List.empty[FullNameUserDefinedType]))) {
        (result, e) =>
          e match {
            case enum: RawEnum =>
              val fe = convertEnum(enum, env, pkg, fileName)
              for {
                list <- result
                // Each entry is inserted through uniqueInsert under the type's full name.
                _    <- TryNameMap.uniqueInsert[NonEmptyList[String], FullNameUserDefinedType](fe.fullName, fe)
              } yield fe :: list
            case message: RawMessage =>
              for {
                list <- result
                // The message is converted, which inserts its nested types, before the message
                // itself is inserted.
                fm   <- convertMessage(message, env, pkg, fileName)
                _    <- TryNameMap.uniqueInsert[NonEmptyList[String], FullNameUserDefinedType](fm.fullName, fm)
              } yield fm :: list
          }
      }
      .map(_.reverse)

  def convertPkg(optPkg: Option[RawPackage]): List[String] = {
    // Without a package declaration the list is empty, so the file's types sit at the root.
    optPkg.map(_.identifiers.map(_.content).toList).getOrElse(List.empty)
  }

  /**
   * Walks the imported file's package names alongside this file's layers, root first. While the
   * next package name equals the name that led into the next layer, it goes one layer deeper.
   * Otherwise it declares that package name in the current layer. If the package is exhausted, it
   * declares the imported root types there instead. Example: this file is in a.b and imports a.c,
   * so the layer with stack ("a") also declares "c".
   */
  def insertImportInfo(
      layers: NonEmptyList[DeclarationEnvLayer],
      protoFile: RawProtoFile
  ): NonEmptyList[DeclarationEnvLayer] = {
    val thisFileRootUdts = protoFile.userDefinedTypes.map(_.name.content).toSet
    def rec(
        pkg: List[String],
        layers: NonEmptyList[DeclarationEnvLayer],
        upperLayers: List[DeclarationEnvLayer],
    ): NonEmptyList[DeclarationEnvLayer] = {
      (pkg, layers) match {
        case (List(), _) =>
          val layer = layers.head
          val layers1 =
            NonEmptyList(
              DeclarationEnvLayer(layer.nameStack, layer.declarations ++ thisFileRootUdts),
              layers.tail,
            )
          // upperLayers holds the layers already passed, in reverse order, so prepending them back
          // rebuilds the original root-first stack.
          upperLayers.foldLeft(layers1)((acc, l) => l :: acc)
        case (pkgH :: _, NonEmptyList(layer, Nil)) =>
          val layers1 = NonEmptyList(DeclarationEnvLayer(layer.nameStack, layer.declarations + pkgH), List.empty)
          upperLayers.foldLeft(layers1)((acc, l) => l :: acc)
        case (pkgH :: pkgT, NonEmptyList(layer, layer1 :: layT)) =>
          // Every layer below the root was entered through a package name, so its stack has a head
          // to compare against.
          assert(layer1.nameStack.nonEmpty)
          val lastPkgName = layer1.nameStack.head
          if (lastPkgName == pkgH) {
            rec(
              pkgT,
              NonEmptyList(DeclarationEnvLayer(layer1.nameStack, layer1.declarations), layT),
              DeclarationEnvLayer(layer.nameStack, layer.declarations) :: upperLayers,
            )
          } else {
            val layers1 =
              NonEmptyList(
                DeclarationEnvLayer(layer.nameStack, layer.declarations + pkgH),
                layers.tail,
              )
            upperLayers.foldLeft(layers1)((acc, l) => l :: acc)
          }
      }
    }
    rec(convertPkg(protoFile.filePackage), layers, List())
  }

  /*
   * `initThisFileEnvLayers` builds one layer per package level of this file, root first:
   * each layer declares the next package name, and the innermost package layer declares
   * this file's root types.
   * `insertImportInfo` then adds each imported file's package name or root types to the
   * matching layer, and the stack is reversed so that the innermost layer comes first.
   */
  def initEnvironment(protoFile: RawProtoFile, imports: List[RawProtoFile]): DeclarationEnv = {
    val thisFileRootUdts = protoFile.userDefinedTypes.map(_.name.content).toSet
    val thisFilePkg      = convertPkg(protoFile.filePackage)
    def initThisFileEnvLayers(
        nameStk: List[String],
        pkg: List[String],
        acc: List[DeclarationEnvLayer],
    ): NonEmptyList[DeclarationEnvLayer] = {
      pkg match {
        // Reversing the accumulated layers gives root first. For package a.b the stacks are (),
        // ("a") and ("b","a"), declaring "a", "b" and the root types respectively.
        case List() => { NonEmptyList(DeclarationEnvLayer(nameStk, thisFileRootUdts), acc).reverse }
        case h +: t =>
          initThisFileEnvLayers(h :: nameStk, t, DeclarationEnvLayer(nameStk, Set(h)) :: acc)
      }
    }
    val thisFileEnvLayers = initThisFileEnvLayers(List(), thisFilePkg, List())
    val actualLayersStack =
      imports.foldLeft(thisFileEnvLayers)((layers, pf) => insertImportInfo(layers, pf)).reverse
    DeclarationEnv(actualLayersStack)
  }

  def convertProtoFile(
      protoFile: RawProtoFile,
      imports: List[RawProtoFile]
  ): Try[Map[NonEmptyList[String], FullNameUserDefinedType]] = {
    val pkg          = convertPkg(protoFile.filePackage)
    val pkgOnlyEnv   = initEnvironment(protoFile, imports)
    val udtNames     = protoFile.userDefinedTypes.map(_.name.content).toSet
    val topLayer     = pkgOnlyEnv.layers.head
    // The head of the environment is the innermost package layer, and this file's root type names
    // are added to it.
    val topLayer1    = DeclarationEnvLayer(topLayer.nameStack, topLayer.declarations ++ udtNames)
    val rootEnv      = DeclarationEnv(NonEmptyList(topLayer1, pkgOnlyEnv.layers.tail))
    // The steps run as one TryNameMap chain: every type is converted and inserted, and then the
    // accumulated name map is read back as the result.
    val tryConverted = for {
      _   <- myTypeHint
      _   <- convertUserDefinedTypes(protoFile.userDefinedTypes, rootEnv, pkg, protoFile.fileName)
      res <- TryNameMap.getNameMap[NonEmptyList[String], FullNameUserDefinedType]
    } yield {
      res
    }
    // The chain is run with startWithEmpty to produce a Try.
    tryConverted.startWithEmpty
  }

  /**
   * Imports are converted depth-first through the same recursion. Only the direct imports' files
   * shape the environment of the current file, so types from transitively imported files are not
   * declared there.
   */
  def convertImportTree(tree: ImportTree[RawProtoFile]): Try[FullNameProtoFile] = {
    for {
      imports <- tree.imports.map(convertImportTree).ensureAll
      fullNameUdts <- convertProtoFile(
        tree.current,
        tree.imports.map(_.current),
      )
    } yield FullNameProtoFile(fullNameUdts, imports, tree.current)
  }
}

/**
 * A shared default instance, since the class keeps no state between calls.
 */
object FullNameElementCreator extends FullNameElementCreator
