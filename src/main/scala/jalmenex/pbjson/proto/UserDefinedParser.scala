package jalmenex.pbjson.proto

import scala.util.Try

/** This custom parser is convert the element(given string type) to the ProtoValue
  * @param parserFunc function that parses the string content for the given type
  * @param note description of this parser
  */
class UserDefinedParser(
    parserFunc: UserDefinedParser.ParserFunc,
    val note: String
) {
  /**
   * Delegates unchanged; an exception thrown by parserFunc propagates instead of becoming a
   * Failure.
   */
  def parse(content: String, typ: AccurateType): Try[ProtoValue] =
    parserFunc(
      content,
      typ
    )
}

object UserDefinedParser {
  /**
   * Takes the raw string content and its target type.
   */
  type ParserFunc = (String, AccurateType) => Try[ProtoValue]

  def apply(parserFunc: ParserFunc, note: String) =
    new UserDefinedParser(parserFunc, note)
}
