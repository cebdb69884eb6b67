/*
 * Holds shared Excel constants and sheet-name helpers. Table sheets are prefixed "#" and section
 * sheets "=", ahead of the readable full name.
 */
package jalmenex.pbjson

import cats.data.NonEmptyList
import NameOps._

package object excel {
  val IDTag = "#ID"
  val excelCommentAuthor = "PBJSON"

  def convertTableSheetName(fullName: NonEmptyList[RichName]) =
    "#" + fullName.toReadableString
  def convertSectionSheetName(fullName: NonEmptyList[RichName]) =
    "=" + fullName.toReadableString
}
