package jalmenex.pbjson

/*
 * A field name, which may have two kinds:
 *
 * 1. the original name appear in happypb file
 * 2. (if exist) the tag-name pointed out in happypb file
 *
 */
case class RichName(codeName: String, tagName: Option[String]) {
  // tagName (if exist) has
  // higher priority than codeName
  lazy val readableName: String = tagName getOrElse codeName

  override def toString: String = {
    // Example: RichName("foo", Some("bar")) prints "foo (bar)", and a name without a tag prints
    // just "foo".
    codeName + tagName.map(n => s" ($n)").getOrElse("")
  }

  /**
   * Applies f to both names; a missing tag stays missing.
   */
  def map(f: String => String) = RichName(f(codeName), tagName map f)
  def mapCode(f: String => String) = RichName(f(codeName), tagName)
  def mapTag(f: String => String) = RichName(codeName, tagName map f)
}
