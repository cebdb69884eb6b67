/*
 * Builds, from a parsed proto file, the naming and type context that code templates use.
 * ContextGenerator turns files, packages, enums, messages and fields into plain case classes that
 * hold each name in several spellings. Implementations supply the separators, the base-type names,
 * the field default name and the language data. convertProtoFile is the entry point: it puts file
 * names, imports, the file's enum and message maps as TypeInfo, wrapper-message info and package
 * info into one CodeGenContext. Message TypeInfos are built recursively, converting each field's
 * type in turn.
 */
package jalmenex.pbjson.codegen

import cats.data.NonEmptyList
import cats.implicits._
import jalmenex.pbjson.NameOps._
import jalmenex.pbjson.proto._
import jalmenex.pbjson.proto.AccurateTypes._
import jalmenex.pbjson.{RichName, WrapperPath}

/**
 * One field name in several spellings, filled by convertFieldNames. The snake spelling is only the
 * lower-cased origin, and default comes from the implementation's convertFieldNameDefault.
 */
case class FieldNames(
  origin: String,
  snake: String,
  camel: String,
  pascal: String,
  lowerHead: String,
  upperHead: String,
  forceCamel: String,
  forcePascal: String,
  default: String
)

/**
 * Names of one type. The *Items lists keep the unjoined segments, and the strings join them with
 * the trait's separators, so full equals packagePart, then sepBetweenPackageAndType, then
 * typePart, or typePart alone when the package is empty.
 */
case class TypeNames(
  origin: String,
  full: String,
  fullItems: List[String],
  packagePart: String,
  packagePartItems: List[String],
  typePart: String,
  typePartItems: List[String],
  unique: String,
  default: String
)

/**
 * Describes a type where it is used. The field lists are filled only when isMessage is set, and
 * allEnumFields only when isEnum is set; otherwise they keep their Nil defaults.
 */
case class TypeInfo(
  typeNames: TypeNames,
  isRepeated: Boolean = false,
  isBaseType: Boolean = false,
  isEnum: Boolean = false,
  isMessage: Boolean = false,
  keyMessageFields: List[MessageField] = Nil,
  nonKeyMessageFields: List[MessageField] = Nil,
  allMessageFields: List[MessageField] = Nil,
  allEnumFields: List[EnumField] = Nil
)

case class MessageField(
  fieldNames: FieldNames,
  typeInfo: TypeInfo,
  notes: List[String]
)

case class EnumField(
  fieldNames: FieldNames,
  value: Int,
  notes: List[String]
)

/**
 * A repeated field of a wrapper message whose element message has a non-repeated key field, as
 * picked by convertWrapperMessage.
 */
case class MapHandledField(
  mapHandledFieldNames: FieldNames,
  mapHandledFieldTypeInfo: TypeInfo,
  notes: List[String]
)

/**
 * isTrivial is true exactly when mapHandledFields and mapHandledDistinctTypeInfos are both empty.
 */
case class WrapperMessageInfo(
  wrapperMessageNames: TypeNames,
  wrapperMessageTypeInfo: TypeInfo,
  mapHandledFields: List[MapHandledField],
  mapHandledDistinctTypeInfos: List[TypeInfo],
  wrapperPaths: List[WrapperPath],
  isTrivial: Boolean,
  notes: List[String]
)

case class PackageNames(
  origin: String,
  full: String,
  unique: String
)

/**
 * nameItems come from the language hook when it returns any items, and otherwise from the proto
 * package.
 */
case class PackageInfo(
  packageNames: PackageNames,
  nameItems: List[String],
  cumulativeNameItems: List[String] // e.g, the package a.b.c will give: List(a, a.b, a.b.c)
)

/**
 * For "a/b/foo.proto": full is "a/b/foo", parentPart is "a/b", filePart is "foo" and
 * noSpecialSymbol is "a_b_foo".
 */
case class FileNames(
  fullProto: String,
  full: String,
  parentPart: String,
  parentPartItems: List[String],
  filePart: String,
  noSpecialSymbol: String,
  filePartNoSpecialSymbol: String
)

case class ImportInfo(
  fileNames: FileNames,
  packageInfo: PackageInfo
)

/**
 * Everything a template needs for one proto file, assembled by convertProtoFile.
 */
case class CodeGenContext(
  fileNames: FileNames,
  importInfos: List[ImportInfo],
  allEnumInfos: List[TypeInfo], // TypeInfo.isEnum always true
  allMessageInfos: List[TypeInfo], // TypeInfo.isMessage always true
  wrapperMessageInfos: List[WrapperMessageInfo],
  packageInfo: PackageInfo,
  languageSpecificData: Map[String, String]
)

/**
 * Implementations fix the three separators, the built-in type names, the field default name and
 * languageSpecificData. Every other method here is derived from those.
 */
trait ContextGenerator {
  def sepInPackage: String
  def sepBetweenPackageAndType: String
  def sepInType: String

  // Type name of Protobuffer's built-in types
  // e.g. int32, int64, ..., string, ..., bytes, ...
  case class BaseTypeName(
    packagePart: List[String],
    typePart: NonEmptyList[String]
  ) {
    /**
     * Package segments followed by type segments. The .get cannot fail because typePart is
     * non-empty.
     */
    lazy val fullName = (packagePart ++ typePart.toList).toNel.get
  }

  def getTypeNameOfBaseType(typ: ProtoBaseType): BaseTypeName

  /**
   * For a message, the first fold flattens oneof members in among plain fields and builds the list
   * reversed. For items [a, oneof(b, c), d] it gives [c, b, a], then [d, c, b, a]. The second fold
   * prepends again, so all three result lists come out in declaration order [a, b, c, d].
   */
  def convertTypeInfo(typ: AccurateType, isRepeated: Boolean): TypeInfo = {
    val name = convertTypeMultiName(typ)
    typ match {
      case BaseType(baseType) => TypeInfo(name, isRepeated = isRepeated, isBaseType = true)
      case EnumType(associateEnum) =>
        TypeInfo(name, isRepeated = isRepeated, isEnum = true, allEnumFields = convertEnumFields(associateEnum.values))
      case MessageType(msg) =>
        val reverseAllFs = msg.items./:(List.empty[AccurateField]) {
          case (acc, item) =>
            item match {
              case o: AccurateMessageOneof => o.fields.reverse ++ acc
              case f: AccurateMessageField => f :: acc
            }
        }
        val (keyFs, nonKeyFs, allFs) = {
          val initList = List.empty[MessageField]
          reverseAllFs./:(initList, initList, initList) {
            case ((accKeyFs, accNonKeyFs, accAllFs), field) =>
              val fieldName = convertFieldNames(field.name)
              // Oneof members carry no key or repeated attribute here, so they always land in the
              // non-key list as single values.
              val (isKey, isRepeated) = field match {
                case f: AccurateMessageField => (f.attribute.isKey, f.isRepeated)
                case _                       => (false, false)
              }
              // This recursion converts each field's own type, so nested messages carry their full
              // field lists too.
              val typeInfo = convertTypeInfo(field.typ, isRepeated)
              val mf = MessageField(fieldName, typeInfo, field.notes)
              if (isKey) (mf :: accKeyFs, accNonKeyFs, mf :: accAllFs)
              else (accKeyFs, mf :: accNonKeyFs, mf :: accAllFs)
          }
        }

        TypeInfo(
          name,
          isRepeated = isRepeated,
          isMessage = true,
          keyMessageFields = keyFs,
          nonKeyMessageFields = nonKeyFs,
          allMessageFields = allFs
        )
    }
  }

  /**
   * User-defined types keep their bare code name as origin. Base types use the joined type part as
   * origin, because only their name segments are known.
   */
  def convertTypeMultiName(typ: AccurateType): TypeNames = {
    def f(typ: AccurateUserDefinedType): TypeNames = {
      val origin = typ.name.codeName
      val pkgPart = convertPackageNameFull(typ.fullCodeNamePackagePart)
      val typePart = convertUserDefinedTypeNameTypePart(typ.fullCodeNameTypePart)
      val uni = convertUniqueName(typ.fullCodeNameTypePart)
      val default = convertUserDefinedTypeNameDefault(typ.fullCodeNameTypePart)
      TypeNames(
        origin = origin,
        full = combinePackageAndTypeName(pkgPart, typePart),
        fullItems = typ.fullCodeName.toList,
        packagePart = pkgPart,
        packagePartItems = typ.fullCodeNamePackagePart,
        typePart = typePart,
        typePartItems = typ.fullCodeNameTypePart.toList,
        unique = uni,
        default = default
      )
    }

    typ match {
      case BaseType(baseType) =>
        val typeName = getTypeNameOfBaseType(baseType)
        val pkgPart = convertPackageNameFull(typeName.packagePart)
        val typePart = convertBaseTypeNameTypePart(typeName.typePart)
        val full = combinePackageAndTypeName(pkgPart, typePart)
        // The unique name joins only the type segments with "_", so a type part of [Outer, Inner]
        // gives "Outer_Inner", and default gives "Inner".
        val uni = convertUniqueName(typeName.typePart)
        val default = convertBaseTypeNameDefault(typeName.typePart)
        TypeNames(
          origin = typePart,
          full = full,
          fullItems = typeName.fullName.toList,
          packagePart = pkgPart,
          packagePartItems = typeName.packagePart,
          typePart = typePart,
          typePartItems = typeName.typePart.toList,
          unique = uni,
          default = default
        )
      case e: EnumType    => f(e.associateEnum)
      case mt: MessageType => f(mt.associateMessage)
    }
  }

  def combinePackageAndTypeName(packageName: String, typeName: String): String = {
    // Avoids a leading separator for types in no package.
    if (packageName.isEmpty) typeName
    else packageName + sepBetweenPackageAndType + typeName
  }

  def convertPackageNameFull(packageNames: List[String]): String = {
    packageNames.mkString(sepInPackage)
  }

  def convertUniqueName(originFullName: NonEmptyList[String]): String = {
    originFullName.toList.mkString("_")
  }

  def convertBaseTypeNameDefault(typePartName: NonEmptyList[String]): String = {
    typePartName.last
  }

  def convertBaseTypeNameTypePart(typePartName: NonEmptyList[String]): String = {
    typePartName.toList.mkString(sepInType)
  }

  /**
   * Identity hook applied to every user-defined type segment before it is joined. Overriding it
   * changes typePart, full and default, but not unique.
   */
  def convertUserDefinedTypeNameItem(name: String): String = name

  def convertUserDefinedTypeNameDefault(typePartName: NonEmptyList[String]): String = {
    typePartName.map(convertUserDefinedTypeNameItem).last
  }

  def convertUserDefinedTypeNameTypePart(typePartName: NonEmptyList[String]): String = {
    typePartName.map(convertUserDefinedTypeNameItem).toList.mkString(sepInType)
  }

  def languageSpecificData: Map[String, String]

  def convertFieldNameDefault(fieldName: RichName): String

  def convertFieldNames(fieldName: RichName): FieldNames = {
    val origin = fieldName.codeName
    FieldNames(
      origin = origin,
      snake = origin.toLowerCase,
      camel = origin.toCamelCase,
      pascal = origin.toPascalCase,
      default = convertFieldNameDefault(fieldName),
      lowerHead = origin.toLowerHeadCase,
      upperHead = origin.toUpperHeadCase,
      forceCamel = origin.toForceCamelCase,
      forcePascal = origin.toForcePascalCase
    )
  }

  /**
   * Gives the same result as the local f in convertTypeMultiName for an enum or message.
   */
  def convertTypeNames(typ: AccurateUserDefinedType): TypeNames = {
    val origin = typ.name.codeName
    val pkgPart = convertPackageNameFull(typ.fullCodeNamePackagePart)
    val typePart = convertUserDefinedTypeNameTypePart(typ.fullCodeNameTypePart)
    val full = combinePackageAndTypeName(pkgPart, typePart)
    val uni = convertUniqueName(typ.fullCodeNameTypePart)
    val default = convertUserDefinedTypeNameDefault(typ.fullCodeNameTypePart)
    TypeNames(
      origin = origin,
      full = full,
      fullItems = typ.fullCodeName.toList,
      packagePart = pkgPart,
      packagePartItems = typ.fullCodeNamePackagePart,
      typePart = typePart,
      typePartItems = typ.fullCodeNameTypePart.toList,
      unique = uni,
      default = default
    )
  }

  /**
   * Looks only at direct fields: keys inside a oneof, or keys that are themselves repeated, do not
   * count, and base and enum types never have keys.
   */
  def hasKeyField(typ: AccurateType): Boolean = {
    typ match {
      case BaseType(_) | EnumType(_) => false
      case MessageType(msg) =>
        msg.items.exists {
          case f: AccurateMessageField if (f.attribute.isKey && !f.isRepeated) => true
          case _                                                             => false
        }
    }
  }

  def convertWrapperMessage(wrapper: AccurateMessage, wrapperPaths: List[WrapperPath]): WrapperMessageInfo = {
    // Collects the repeated direct fields whose type has a key field. Prepending and then
    // reversing keeps declaration order.
    val hasKeyFields = wrapper.items
      ./:(List.empty[AccurateMessageField]) {
        case (acc, f) =>
          f match {
            case x: AccurateMessageField if x.isRepeated =>
              if (hasKeyField(x.typ)) x :: acc else acc
            case _ => acc
          }
      }
      .reverse

    if (hasKeyFields.isEmpty) {
      WrapperMessageInfo(
        convertTypeNames(wrapper),
        convertTypeInfo(MessageType(wrapper), isRepeated = false),
        Nil,
        Nil,
        wrapperPaths,
        true,
        wrapper.notes
      )
    } else {
      val mapHandledFields = hasKeyFields.map { f =>
        MapHandledField(
          convertFieldNames(f.name),
          convertTypeInfo(f.typ, f.isRepeated),
          f.notes
        )
      }
      // distinct compares the AccurateType values, so two fields of the same element type give one
      // entry. The entry is marked repeated whatever the field says.
      val mapHandledFieldTypes = hasKeyFields.map(_.typ).distinct.map { typ: AccurateType =>
        convertTypeInfo(typ, isRepeated = true)
      }
      WrapperMessageInfo(
        convertTypeNames(wrapper),
        convertTypeInfo(MessageType(wrapper), isRepeated = false),
        mapHandledFields,
        mapHandledFieldTypes,
        wrapperPaths,
        false,
        wrapper.notes
      )
    }
  }

  def convertEnumFields(enumValues: List[(RichName, Int)]): List[EnumField] = {
    enumValues.map {
      case (name, num) =>
        EnumField(
          fieldNames = convertFieldNames(name),
          value = num,
          notes = Nil
        )
    }
  }

  def findAllEnumInfos(file: AccurateProtoFile): List[TypeInfo] = {
    file.enums.values.toList.map { ae =>
      convertTypeInfo(EnumType(ae), isRepeated = false)
    }
  }

  def findAllMessageInfos(file: AccurateProtoFile): List[TypeInfo] = {
    file.messages.values.toList.map { msg =>
      convertTypeInfo(MessageType(msg), isRepeated = false)
    }
  }

  def convertFileName(proto: String): FileNames = {
    // Paths.get throws on a malformed path instead of returning null, so the Option here only
    // lifts the value.
    val optPath = Option(java.nio.file.Paths.get(proto))
    // A bare file name has no parent, so getParent returns null and the parent becomes "".
    val parentStr = optPath.flatMap(p => Option(p.getParent())).map(_.toString).getOrElse("")
    // Splitting "" gives List(""), so a file with no directory has one empty parent item, not Nil.
    val parentItems = parentStr.split("/").toList
    val protoFileStr = optPath.map(_.getFileName()).map(_.toString).getOrElse("")
    val noExt = org.apache.commons.io.FilenameUtils.removeExtension(proto)
    val filePartNoExt = org.apache.commons.io.FilenameUtils.removeExtension(protoFileStr)

    def removeSymbols(s: String) =
      // Each run of non-word characters becomes "_" per character. "a-b.c" gives "a_b_c", while
      // "a--b" gives "a__b" because split keeps the empty piece between them.
      s.split("""[^\w\d]""").mkString("_")
    val noSym = removeSymbols(noExt)
    val filePartNoSpSym = removeSymbols(filePartNoExt)

    FileNames(
      fullProto = proto,
      full = noExt,
      parentPart = parentStr,
      parentPartItems = parentItems,
      filePart = filePartNoExt,
      noSpecialSymbol = noSym,
      filePartNoSpecialSymbol = filePartNoSpSym
    )
  }

  /**
   * Default hooks with no language-specific package, so convertPackageInfo falls back to the proto
   * package.
   */
  def getLangPackageNameString(protoFile: AccurateProtoFile): Option[String] = None
  def getLangPackageNameItems(protoFile: AccurateProtoFile): List[String] = Nil

  def convertPackageInfo(protoFile: AccurateProtoFile): PackageInfo = {
    val nameItems = getLangPackageNameItems(protoFile) match {
      case Nil =>
        protoFile.filePackage.map(_.toList).getOrElse(Nil)
      case x => x
    }
    // origin joins with "." and full joins with sepInPackage, so the two differ when the separator
    // is not a dot.
    val pkgOriginName = getLangPackageNameString(protoFile).getOrElse {
      nameItems.mkString(".")
    }
    val pkgFullName = convertPackageNameFull(nameItems)
    // The unique name ignores the language override and uses only the proto package, giving ""
    // when the file declares none.
    val pkgUniqueName = protoFile.filePackage.map(convertUniqueName).getOrElse("")

    PackageInfo(
      PackageNames(
        origin = pkgOriginName,
        full = pkgFullName,
        unique = pkgUniqueName
      ),
      nameItems = nameItems,
      cumulativeNameItems = nameItems.foldLeft(List.empty[String]) { (list, item) =>
        // The head holds the longest prefix so far, and each item extends it. For [a, b, c] the
        // list grows to [a], [a.b, a], [a.b.c, a.b, a], and reverse puts it in the commented
        // order, joined with sepInPackage.
        list match {
          case Nil => List(item)
          case prev :: xs => {
            val cumulative = convertPackageNameFull(List(prev, item))
            cumulative :: prev :: xs
          }
        }
      }.reverse
    )
  }

  def convertImportInfo(protoFile: AccurateProtoFile): ImportInfo = {
    ImportInfo(convertFileName(protoFile.fileName), convertPackageInfo(protoFile))
  }

  def convertProtoFile(
    protoFile: AccurateProtoFile,
    wrapperPaths: Map[NonEmptyList[RichName], List[WrapperPath]]
  ): CodeGenContext = {
    // Sorting by the dotted type name makes wrapper order stable across runs whatever the map's
    // order. A wrapper with no entry in wrapperPaths gets Nil.
    val wrapperInfos = protoFile.rootLevelWrapperMessages.toList
      .sortBy(_._1.toList.mkString("."))
      .map {
        case (_, v) =>
          convertWrapperMessage(v, wrapperPaths.getOrElse(v.fullName, Nil))
      }
    CodeGenContext(
      fileNames = convertFileName(protoFile.fileName),
      importInfos = protoFile.imports.map(convertImportInfo),
      allEnumInfos = findAllEnumInfos(protoFile),
      allMessageInfos = findAllMessageInfos(protoFile),
      wrapperMessageInfos = wrapperInfos,
      packageInfo = convertPackageInfo(protoFile),
      languageSpecificData = languageSpecificData
    )
  }
}
