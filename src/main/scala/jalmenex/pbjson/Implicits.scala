/*
 * Supplies implicit helpers for turning names and collections into code. It has Show instances for
 * dotted full names, string case conversions (Pascal, camel, snake, Go-style),
 * readable-versus-code rendering of RichName paths, package-prefix stripping, and a
 * case-insensitive pattern interpolator. The list and map helpers fold into Try and stop at the
 * first problem. Failures carry RuntimeException subclasses whose messages are built from the
 * elements' Show instances, so callers need a Show for their key, value or element type in scope.
 */
package jalmenex.pbjson

import cats.data.NonEmptyList
import cats.Show

import scala.collection.GenTraversableOnce
import scala.util.{Failure, Success, Try}

object ShowFullName {
  implicit val showFullStringName: Show[NonEmptyList[String]] = {
    Show.show(_.toList.mkString("."))
  }

  /**
   * Delegates to toInfoString, so a path whose readable and code forms differ prints as "readable
   * (aka. code)".
   */
  implicit val showFullRichName: Show[NonEmptyList[RichName]] = {
    import NameOps._
    Show.show(_.toInfoString)
  }
}

object NameOps {
  /** name case conversion extension methods
    */
  implicit class NameConversionOps(name: String) {
    private def convertPascalCharList(chars: List[Char]): List[Char] = {
      // repeated underscores collapse into one; "_x" becomes "X", a trailing "_" is dropped
      def rec(x: List[Char]): List[Char] = x match {
        case '_' :: '_' :: rest => rec('_' :: rest)
        case '_' :: c :: rest   => Character.toUpperCase(c) :: rec(rest)
        case '_' :: Nil         => Nil
        case c :: rest          => c :: rec(rest)
        case Nil                => Nil
      }

      // Prepending '_' sends the first character through the "_ then c" case, so it is
      // upper-cased; e.g. "foo_bar" gives "FooBar" and "a__b_" gives "AB".
      rec('_' :: chars)
    }

    /**
     * Lower-casing after the conversion leaves only the first character upper: "foo_bar" becomes
     * "FooBar", then "foobar", then "Foobar".
     */
    def toUpperHeadCase: String = (convertPascalCharList(name.toList).map(_.toLower) match {
      case head :: rest => head.toUpper :: rest
      case Nil          => Nil
    }).mkString

    /**
     * Same conversion, fully lower-cased, so "foo_bar" gives "foobar".
     */
    def toLowerHeadCase: String = convertPascalCharList(name.toList).map(_.toLower) mkString

    /**
     * Lower-casing before the conversion drops existing capitals, so only underscores mark word
     * starts: "FOO_BAR" gives "FooBar".
     */
    def toForcePascalCase: String = convertPascalCharList(name.toList.map(_.toLower)) mkString

    /**
     * "FOO_BAR" gives "FooBar", then the head is lowered to "fooBar".
     */
    def toForceCamelCase: String = (convertPascalCharList(name.toList.map(_.toLower)) match {
      case head :: rest => head.toLower :: rest
      case Nil          => Nil
    }).mkString

    /**
     * Existing capitals are kept: "fooBar_baz" gives "FooBarBaz".
     */
    def toPascalCase: String = (convertPascalCharList(name.toList) match {
      case head :: rest => head.toUpper :: rest
      case Nil          => Nil
    }).mkString

    /**
     * "foo_bar" gives "FooBar" from the conversion, then "fooBar".
     */
    def toCamelCase: String = (convertPascalCharList(name.toList) match {
      case head :: rest => head.toLower :: rest
      case Nil          => Nil
    }).mkString

    /**
     * The first regex splits an acronym from a following capitalised word, and the second splits a
     * lower-case letter or digit from an upper-case one; e.g. "HTTPServer2Go" becomes
     * "HTTP_Server2Go", then "HTTP_Server2_Go", then "http_server2_go".
     */
    def toSnakeCase: String = name.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
      .replaceAll("([a-z\\d])([A-Z])", "$1_$2")
      .toLowerCase

    private def convertGoNameCharList(chars: List[Char]): List[Char] = {
      // like the Pascal conversion, but an underscore before a digit or an upper-case letter is kept
      def rec(x: List[Char]): List[Char] = x match {
        case '_' :: '_' :: rest                         => rec('_' :: rest)
        case '_' :: c :: rest if c.isDigit || c.isUpper => '_' :: c :: rec(rest)
        case '_' :: c :: rest                           => Character.toUpperCase(c) :: rec(rest)
        case c :: rest                                  => c :: rec(rest)
        case Nil                                        => Nil
      }

      // No leading '_' is prepended and a trailing '_' falls through to the plain case, so it is
      // kept; e.g. "foo_bar_1" gives "fooBar_1", which toGoNameCase turns into "FooBar_1".
      rec(chars)
    }

    def toGoNameCase: String = (convertGoNameCharList(name.toList) match {
      case head :: rest => head.toUpper :: rest
      case Nil          => Nil
    }).mkString
  }

  implicit class PrettyShowCodeNameOps(fullName: NonEmptyList[String]) {
    def toCodeString: String = fullName.toList.mkString(".")
  }

  implicit class PrettyShowFullNameOps(fullName: NonEmptyList[RichName]) {
    def toReadableString: String = fullName.map(_.readableName).toList.mkString(".")

    def toCodeString: String = fullName.map(_.codeName).toList.mkString(".")

    def toInfoString: String = {
      val codeName = toCodeString
      val readName = toReadableString
      // When both forms are equal, the name is printed only once.
      if (codeName == readName) codeName
      else s"$readName (aka. $codeName)"
    }
  }

  implicit class PrettyShowNameOps(name: RichName) {
    def toReadableString: String = name.readableName

    def toCodeString: String = name.codeName

    def toInfoString: String = {
      val codeName = toCodeString
      val readName = toReadableString
      if (codeName == readName) codeName
      else s"$readName (aka. $codeName)"
    }
  }

  implicit class RemovePackagePartOps(fullName: NonEmptyList[RichName]) {
    /**
     * Because of the size check, namePart is never empty, so fromListUnsafe cannot throw; e.g.
     * with package List("a","b"), a.b.C gives Some(C) and a.x.C gives None.
     */
    def removePackagePart(packageName: List[String]): Option[NonEmptyList[RichName]] = {
      if (fullName.size <= packageName.size) None
      else {
        val (packagePart, namePart) = fullName.toList.splitAt(packageName.size)
        if (packagePart.map(_.codeName) == packageName) Some(NonEmptyList.fromListUnsafe(namePart))
        else None
      }
    }
  }
}

object ListOps {

  /**
    * @param list Try list
    */
  implicit class TryListOps[T](list: List[Try[T]]) {
    // Try List -> (even one Failure) -> Failure List
    // or
    //      List[Success] -> Success List[Success.value]
    def ensureAll: Try[List[T]] =
      // Collects values in reverse and reverses them at the end; after the first Failure, flatMap
      // passes it through unchanged, so that first Failure is the result, and an empty list gives
      // Success(Nil).
      list.foldLeft[Try[List[T]]](Try(List.empty[T]))((tl, tx) => {
        tl.flatMap(l => tx match {
          case Failure(thw) => Failure(thw)
          case Success(x) => Success(x :: l)
        })
      }) map (_.reverse)
  }

  /**
    * @param current      current element
    * @param relationPath previous elements
    */
  case class RecursiveRelation[T: Show](current: T, relationPath: List[T]) extends RuntimeException {
    /**
     * With current C and relationPath List(A, B), the message ends "A -> B -> C".
     */
    override def getMessage: String = {
      s"recursive relationship is detected when converting item ${implicitly[Show[T]].show(current)}, recursive relation path: " +
        relationPath.map(implicitly[Show[T]].show).mkString(" -> ") + s" -> ${implicitly[Show[T]].show(current)}"
    }

  }

  /**
    * @param list Base List
    */
  implicit class NoRecursiveListOps[T: Show](list: List[T]) {

    /**
      * insert element to head safely
      *
      * @param newHead item to be inserted
      * @return Success(newList) or Failure
      */
    def appendWithoutRecursive(newHead: T): Try[List[T]] =
      // Scans the list for newHead; on a match the path holds the scanned prefix reversed with the
      // match first, e.g. newHead B in [A, B, C] fails with path [B, A], printed "B -> A -> B";
      // otherwise the result is newHead :: list.
      list.foldLeft[Try[List[T]]](Try(List.empty[T]))((tl, that) => {
        tl.flatMap(l => {
          if (newHead != that) Success(that :: l)
          else
            Failure(RecursiveRelation(newHead, that :: l))
        })
      }) map (l => newHead :: l.reverse)
  }

}

object MapOps {

  /**
    * @param key      key
    * @param current  value to be inserted
    * @param previous existing value
    */
  case class KeyConflict[K: Show, +V: Show]
  (key: K, current: V, previous: V) extends RuntimeException {
    override def getMessage: String = {
      s"key conflict occurs when inserting (${implicitly[Show[K]].show(key)} -> ${implicitly[Show[V]] show current}), " +
        s"previous value is ${implicitly[Show[V]] show previous}"
    }
  }

  /**
    *
    * @param map Base Map
    */
  implicit class UniqueMapOps[K: Show, +V: Show]
  (map: Map[K, V]) {

    /**
      * insert entry safely
      *
      * @param k key
      * @param v value to be inserted
      */
    def uniqueInsert[V1 >: V : Show](k: K, v: V1): Try[Map[K, V1]] = {
      uniqueExtend(List((k, v)))
    }

    /**
     * An earlier Failure passes straight through; an existing key fails with KeyConflict holding
     * the new and the previous value instead of overwriting.
     */
    def checkConflict[V1 >: V : Show](tm: Try[Map[K, V1]], k: K, v: V1): Try[Map[K, V1]] = {
      tm.flatMap(m => {
        m.get(k) match {
          case None => Success(m + (k -> v))
          case Some(p) => Failure(KeyConflict(k, v, p))
        }
      })
    }

    /**
      * extend entries safely
      *
      * @param xs entries to be inserted (via (k, v) tuple)
      */
    def uniqueExtend[V1 >: V : Show]
    (xs: GenTraversableOnce[(K, V1)]): Try[Map[K, V1]] = {
      // Duplicate keys within xs also conflict: extending Map(1 -> a) with (2, b), (2, c) fails on
      // (2, c) with previous value b.
      xs.foldLeft[Try[Map[K, V1]]](Try(map))((tm, kv) => {
        checkConflict(tm, kv._1, kv._2)
      })
    }

    def uniqueExtendBy[V1 >: V : Show]
    (getKeys: V1 => List[K])
    (xs: GenTraversableOnce[V1]): Try[Map[K, V1]] = {
      // Each value is inserted under every key getKeys returns, so a value yielding the same key
      // twice conflicts with itself, and a value with no keys leaves the map unchanged.
      xs.foldLeft[Try[Map[K, V1]]](Try(map))((tm, v) => {
        getKeys(v).foldLeft(tm)((tm1, k) => {
          checkConflict(tm1, k, v)
        })
      })
    }
  }

}

/**
  * Enables use of ci"my string" in pattern matching to perform case-insensitive comparison, e.g.,
  * `"FOO" match { case ci"foo" => "yes!" }` produces "yes!";
  * `"FOO" == "foo"` produces `false`.
  */
object StringInterpolations {
  implicit class CaseInsensitiveString(sc: StringContext) {
    /**
     * The extractor matches when the literal text equals the scrutinee ignoring case, e.g. ci"foo"
     * matches "FOO".
     */
    def ci = new {
      def unapply(other: String): Boolean = sc.parts.mkString.equalsIgnoreCase(other)
    }
  }
}
