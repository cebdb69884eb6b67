/*
 * A closed set of scalar protobuf base types, where each case object's toString gives the keyword
 * as written in a .proto file, so PbUInt64 prints as uint64.
 */
package jalmenex.pbjson.proto

/**
 * Sealed, so every subtype is in this file and a match on it can be checked for exhaustiveness.
 */
sealed trait ProtoBaseType

object ProtoBaseTypes {
  case object PbInt32  extends ProtoBaseType {
    override def toString: String = "int32"
  }
  case object PbInt64  extends ProtoBaseType {
    override def toString: String = "int64"
  }
  case object PbUInt32 extends ProtoBaseType {
    override def toString: String = "uint32"
  }
  case object PbUInt64 extends ProtoBaseType {
    override def toString: String = "uint64"
  }
  case object PbFloat  extends ProtoBaseType {
    override def toString: String = "float"
  }
  case object PbDouble extends ProtoBaseType {
    override def toString: String = "double"
  }
  case object PbBool   extends ProtoBaseType {
    override def toString: String = "bool"
  }
  case object PbString extends ProtoBaseType {
    override def toString: String = "string"
  }
}
