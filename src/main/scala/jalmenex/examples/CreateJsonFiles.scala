/*
 * Loads simple.proto as the Excel examples do, builds initial JSON with enums as name strings plus
 * exemplar content, and prints the first entry pretty-formatted inside Success or Failure.
 */
package jalmenex.examples

import jalmenex.pbjson.defaultCodec
import jalmenex.pbjson.EnumStyles
import jalmenex.pbjson.io._
import jalmenex.pbjson.json.InitJsonCreator
import jalmenex.pbjson.proto._
import org.json4s.jackson.JsonMethods

object CreateJsonFiles extends App {
  val loader = FileLoader("res/example")
  val engine = JSEngine(FileFinder("res/example"))

  val pred = AccurateElementCreator.ignoreFilterPredicate

  val afLoader = AccurateProtoFileLoader(
    pred,
    ContentStyles.Expand,
    acceptNameWithIllegalChars = false,
    enableFloat = true
  )

  val res = afLoader
    .load("simple.proto", engine, loader)
    .map { protoFile =>
      val initJson = InitJsonCreator(EnumStyles.NameString).convertProtoFile(protoFile, addExemplar = true)
      // If content is empty, head throws, and map turns that into a Failure.
      JsonMethods.pretty(initJson.content.head._2.jvalue)
    }
  engine.closeAll()
  println(res)
}
