/*
 * Converts Excel cell values into protobuf values. Message references are replaced by the message
 * they name, found by type name and ID either in the internal table or in the table kept for each
 * external path. cellValueToProtoValue drives three nested helpers: doConvert dispatches on the
 * kind of cell, while doConvertMessage and doConvertArray walk fields and items in order and stop
 * at the first failure. A stack of ProcessItems, one for each reference being expanded, is passed
 * down the recursion, so a reference that reappears inside its own expansion fails with
 * RecursiveIDReference instead of looping. An unknown type name or ID fails with the other
 * GlobalIDMapExceptions.
 */
package jalmenex.pbjson.excel

import scala.util.{Try, Success, Failure}
import jalmenex.pbjson.RichName
import jalmenex.pbjson.excel.CellValues.CellMessageRefValue
import jalmenex.pbjson.excel.CellValues.CellBoolValue
import jalmenex.pbjson.proto.TaggedProtoValue
import jalmenex.pbjson.proto.ProtoValue
import jalmenex.pbjson.proto.ProtoValues.PbArrayValue
import jalmenex.pbjson.excel.CellValues.CellMessageValue
import jalmenex.pbjson.excel.CellValues.CellArrayValue
import jalmenex.pbjson.proto.ProtoValues.PbMessageValue
import jalmenex.pbjson.excel.CellValues.CellStringValue
import jalmenex.pbjson.excel.CellValues.CellUInt64Value
import jalmenex.pbjson.excel.CellValues.CellDoubleValue
import jalmenex.pbjson.excel.CellValues.CellEnumValue
import jalmenex.pbjson.excel.CellValues.CellUInt32Value
import jalmenex.pbjson.excel.CellValues.CellInt64Value
import jalmenex.pbjson.excel.CellValues.CellFloatValue
import jalmenex.pbjson.excel.CellValues.CellInt32Value
import jalmenex.pbjson.proto.ProtoValues.PbInt32Value
import jalmenex.pbjson.proto.ProtoValues.PbInt64Value
import jalmenex.pbjson.proto.ProtoValues.PbUInt32Value
import jalmenex.pbjson.proto.ProtoValues.PbUInt64Value
import jalmenex.pbjson.proto.ProtoValues.PbFloatValue
import jalmenex.pbjson.proto.ProtoValues.PbDoubleValue
import jalmenex.pbjson.proto.ProtoValues.PbBoolValue
import jalmenex.pbjson.proto.ProtoValues.PbStringValue
import jalmenex.pbjson.proto.ProtoValues.PbEnumValue
import jalmenex.pbjson.excel.GlobalIDMap.MessageName
import jalmenex.pbjson.excel.GlobalIDMap.IDMapping

import jalmenex.pbjson.NameOps.PrettyShowFullNameOps
import cats.data.NonEmptyList

object GlobalIDMap {
    type MessageName = NonEmptyList[RichName]
    /**
     * Maps a message ID string to the message cell value it expands to.
     */
    type IDMapping = Map[String, CellMessageValue]
    /**
     * external has one map per external path string, shaped like internal: message name to its ID
     * table.
     */
    def apply(internal: Map[MessageName, IDMapping], external: Map[String, Map[MessageName, IDMapping]]) = {
        new GlobalIDMap(internal, external)
    }
}
/**
 * Extending RuntimeException lets every variant be carried inside a Failure.
 */
sealed trait GlobalIDMapException extends RuntimeException
object GlobalIDMapExceptions {
    import ProcessPath.ProcessItem
    case class RecursiveIDReference(cellValue: CellValue, currentRef: ProcessItem, recursivePath: List[ProcessItem]) extends GlobalIDMapException {

        /**
         * Joins the path with "->" and appends the current reference, adding the external path in
         * brackets when present; for the path [B(x), C(y)] and a current reference B(x) this gives
         * B(x)->C(y)->B(x).
         */
        override def getMessage(): String = {
            val pathString = recursivePath.map { item =>
                item.externalPath match {
                    case None => s"${item.typeName.toReadableString}(${item.referenceID})"
                    case Some(pathStr) => s"${item.typeName.toReadableString}(${item.referenceID})[${pathStr}]"
                }
            }.mkString("->")
            val currString = currentRef.externalPath match {
                case None => s"${currentRef.typeName.toReadableString}(${currentRef.referenceID})"
                case Some(pathStr) => s"${currentRef.typeName.toReadableString}(${currentRef.referenceID})[${pathStr}]"
            }
            s"recursive reference is detected when converting cell value ${cellValue}, with reference path: ${pathString}->${currString}"
        }
    }
    /**
     * Raised both when the external path has no tables at all and when the type name has no table
     * in the chosen Excel.
     */
    case class MessageNameNoFound(typeName: MessageName, externalPath: Option[String]) extends GlobalIDMapException {
        override def getMessage(): String = {
            externalPath match {
                case None => s"unknown message name ${typeName.toInfoString} is found for internal Excel"
                case Some(pathStr) => s"unknown message name ${typeName.toInfoString} is found for external Excel ${pathStr}"
            }
        }
    }
    case class MessageIDNoFound(typeName: MessageName, messageID: String, location: CellLocation, externalPath: Option[String]) extends GlobalIDMapException {
        override def getMessage(): String = {
            externalPath match {
                case None => s"message ID '${messageID}' at ${location} no found in message ${typeName.toInfoString} of internal Excel"
                case Some(pathStr) => s"message ID '${messageID}' at ${location} no found in message ${typeName.toInfoString} of external Excel ${pathStr}"
            }
        }
    }
}
object ProcessPath {
    /**
     * Cycle detection compares items structurally. The path is the resolved one, not the one
     * written on the reference, and it is part of the identity.
     */
    case class ProcessItem(typeName: MessageName, referenceID: String, externalPath: Option[String])
    // Returns the items walked before reaching `curr` (most recent first, `curr` at the head), if `curr` is in `processing`
    def findRecursivePath[T](curr: T, processing: List[T]): Option[List[T]] = {
        // Walks processing from its head, prepending each non-matching item to acc; with
        // processing [C, B, A] and curr B it returns Some([B, C]), and it returns None once the
        // list is exhausted.
        def rec(list: List[T], acc: List[T]): Option[List[T]] = list match {
            case Nil => None
            case x :: xs => if (x == curr) Some(x :: acc)
            else {
                rec(xs, x :: acc)
            }
        }
        rec(processing, Nil)
    }
}
class GlobalIDMap(internal: Map[MessageName, IDMapping], external: Map[String, Map[MessageName, IDMapping]]) {
    import ProcessPath._
    import GlobalIDMapExceptions._
    /**
     * Conversion is depth-first and nothing is cached, so a message referenced n times is expanded
     * n times; the result is either the whole value or the first Failure met.
     */
    def cellValueToProtoValue(cellValue: CellValue, location: CellLocation): Try[ProtoValue] = {
        def doConvertMessage(
            fields:        List[TaggedCellValue],
            location:      CellLocation,
            currentExPath: Option[String],
            acc:           List[TaggedProtoValue],
            processing:    List[ProcessItem]
        ): Try[ProtoValue] = {
            fields match {
                // acc is built by prepending, so it is reversed to restore field order; an empty
                // field list gives an empty message.
                case Nil => Success(PbMessageValue(acc.reverse))
                case TaggedCellValue(rname, cvalue, orgLoc) :: remain => {
                    // A field's own origin overrides the location only for that field; the
                    // recursive call below passes the unchanged location to the remaining fields.
                    val subLoc = orgLoc.getOrElse(location)
                    // Fields are converted in order and the first failure is returned unchanged,
                    // skipping the remaining fields.
                    doConvert(cvalue, subLoc, currentExPath, processing) match {
                        case Success(jval) => {
                            doConvertMessage(remain, location, currentExPath, TaggedProtoValue(rname, jval) :: acc, processing)
                        }
                        case Failure(thw) => Failure(thw)
                    }
                }
            }
        }

        def doConvertArray(values: List[CellValue], location: CellLocation, currentExPath: Option[String], acc: List[ProtoValue], processing: List[ProcessItem]): Try[ProtoValue] = {
            values match {
                // Every item uses the same location, because array items carry no origin of their
                // own.
                case Nil => Success(PbArrayValue(acc.reverse))
                case x :: xs => {
                    doConvert(x, location, currentExPath, processing) match {
                        case Success(jval) => {
                            doConvertArray(xs, location, currentExPath, jval :: acc, processing)
                        }
                        case Failure(thw) => Failure(thw)
                    }
                }
            }
        }

        def doConvert(convertingVal: CellValue, location: CellLocation, currentExPath: Option[String], processing: List[ProcessItem]): Try[ProtoValue] = {
            convertingVal match {
                case CellInt32Value(v)  => Success(PbInt32Value(v))
                case CellInt64Value(v)  => Success(PbInt64Value(v))
                case CellUInt32Value(v) => Success(PbUInt32Value(v))
                case CellUInt64Value(v) => Success(PbUInt64Value(v))
                case CellFloatValue(v)  => Success(PbFloatValue(v))
                case CellDoubleValue(v) => Success(PbDoubleValue(v))
                case CellBoolValue(v)   => Success(PbBoolValue(v))
                case CellStringValue(v) => Success(PbStringValue(v))
                case CellEnumValue(n, v) => {
                    Success(PbEnumValue(n, v))
                }
                case CellMessageValue(fields) => {
                    doConvertMessage(fields, location, currentExPath, Nil, processing)
                }
                case CellArrayValue(items) => {
                    doConvertArray(items, location, currentExPath, Nil, processing)
                }
                case CellMessageRefValue(typeName, externalPath, messageID) => {
                    // A reference without its own path resolves within the Excel currently being converted
                    val exPath = externalPath.orElse(currentExPath)
                    val currItem = ProcessItem(typeName, messageID, exPath)
                    // processing holds only the references on the current chain, so two sibling
                    // fields that point to the same ID are both expanded without error.
                    findRecursivePath(currItem, processing) match {
                        // The exception reports the top-level value given to
                        // cellValueToProtoValue, not the reference itself.
                        case Some(recursivePath) => Failure(RecursiveIDReference(cellValue, currItem, recursivePath))
                        case None                => {
                            // Without a path only internal is consulted; with a path, both the
                            // path and the type name must be present, and a miss at either step
                            // gives None.
                            val optIDMap = exPath match {
                                case None          => internal.get(typeName)
                                case Some(pathStr) => for {
                                    m <- external.get(pathStr)
                                    v <- m.get(typeName)
                                } yield v
                            }
                            optIDMap match {
                                case None => Failure(MessageNameNoFound(typeName, exPath))
                                case Some(idMap) => idMap.get(messageID) match {
                                    case None           => Failure(MessageIDNoFound(typeName, messageID, location, exPath))
                                    case Some(msgValue) => {
                                        // The reference is pushed only for its own expansion; once
                                        // that returns, later siblings see the stack as it was
                                        // before.
                                        val process = currItem +: processing
                                        // Passing exPath makes references without a path inside an
                                        // external message resolve in that same external Excel;
                                        // fields without their own origin report the referencing
                                        // cell's location.
                                        doConvertMessage(msgValue.fields, location, exPath, Nil, process)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Conversion starts with no external path and an empty stack, so top-level references
        // without a path resolve against internal.
        doConvert(cellValue, location, None, Nil)
    }
}
