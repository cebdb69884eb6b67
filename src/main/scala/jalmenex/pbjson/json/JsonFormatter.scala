/*
 * Turns a JValue into text in the chosen style. Compact output uses json4s directly. Pretty output
 * builds a new Jackson mapper with the json4s module on each call.
 */
package jalmenex.pbjson.json

import org.json4s._
import org.json4s.jackson.compactJson
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.DeserializationFeature
import org.json4s.jackson.Json4sScalaModule
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import jalmenex.pbjson._
import com.fasterxml.jackson.core.util.DefaultIndenter

object JsonFormatter {

  def formatJson(jVal: JValue, style: JsonStyle): String = {
    style match {
      case JsonStyles.Pretty => prettyFormatJson(jVal)
      case JsonStyles.Compact => compactFormatJson(jVal)
    }
  }

  def prettyFormatJson(jVal: JValue): String = {
    val m = new ObjectMapper
    m.registerModule(new Json4sScalaModule)
    // read integers as BigInteger
    m.configure(DeserializationFeature.USE_BIG_INTEGER_FOR_INTS, true)

    // The array indenter puts each array element on its own line instead of keeping arrays on one
    // line.
    m.setDefaultPrettyPrinter(new DefaultPrettyPrinter()
      .withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE))

    m.writerWithDefaultPrettyPrinter().writeValueAsString(jVal)

  }

  def compactFormatJson(jVal: JValue): String = {
    compactJson(jVal)
  }
}
