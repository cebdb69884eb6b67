/*
 * Sealed family of runtime exceptions for proto parsing: a repeated package declaration that
 * reports both source lines, and a failure that wraps the file name with an error message.
 */
package jalmenex.pbjson.proto

sealed trait ProtoParseException extends RuntimeException

object ProtoParseExceptions {

  case class DuplicatePackageDeclaration(pkg: RawPackage, previousDef: RawPackage) extends ProtoParseException {
    override def getMessage(): String = {
      s"duplicate package declaration is found at line ${pkg.pos.line}, " +
        s"previous declaration is at line ${previousDef.pos.line}"
    }
  }

  case class ProtoFileParseException(fileName: String, errorMessage: String) extends ProtoParseException {
    override def getMessage(): String = {
      s"fail to parse proto file ${fileName}, ${errorMessage}"
    }
  }
}
