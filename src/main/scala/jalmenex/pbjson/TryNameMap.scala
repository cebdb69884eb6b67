/*
 * Threads an immutable Map through a chain of steps, each of which turns the current map into
 * either a failure or a value plus the next map. The companion builds basic steps that read,
 * insert, merge or fail, and the class chains them with map and flatMap. A chain runs only when
 * start or startWithEmpty gives it a first map. The first failure ends the chain and the map is
 * lost.
 */
package jalmenex.pbjson

import scala.util.{Try, Success, Failure}
import cats.Show

/**
 * A state transition
 * (monad) that maintains a Map from K to V
 * during transition. Also, error (K, V) pair
 * is reported by using `Failure` within `Try`
 *
 */

object TryNameMap {

  def apply[T, K, V](trans: Map[K, V] => Try[(T, Map[K, V])]): TryNameMap[T, K, V] =
    new TryNameMap[T, K, V](trans)

  /**
   * Yields () and leaves the map unchanged.
   */
  def typeHint[K, V]: TryNameMap[Unit, K, V] =
    TryNameMap[Unit, K, V]{ m => Success(((), m)) }

  def unit[T, K, V](tryValue: Try[T]): TryNameMap[T, K, V] =
    TryNameMap[T, K, V]{ m => tryValue.map{ v => (v, m) } }

  def success[T, K, V](value: T): TryNameMap[T, K, V] =
    unit(Success(value))

  def fail[K, V](thw: Throwable): TryNameMap[Nothing, K, V] =
    unit(Failure(thw))

  def getNameMap[K, V]: TryNameMap[Map[K, V], K, V] =
    TryNameMap[Map[K, V], K, V]{ m => Success((m, m)) }

  def get[K, V](k: K): TryNameMap[Option[V], K, V] =
    TryNameMap[Option[V], K, V]{ m => Success((m.get(k), m)) }

  def getOrElse[K, V](k: K, default: V): TryNameMap[V, K, V] =
    TryNameMap[V, K, V]{ m => Success((m.getOrElse(k, default), m)) }

  def update[K, V](k: K, v: V): TryNameMap[Unit, K, V] =
    TryNameMap[Unit, K, V]{ m => Success(((), m + (k -> v))) }

  /**
   * Later pairs overwrite existing keys: merging [(a,2)] into {a->1} gives {a->2}.
   */
  def merge[K, V](values: Iterable[(K, V)]): TryNameMap[Unit, K, V] =
    TryNameMap[Unit, K, V]{ m => Success(((), m ++ values)) }

  def uniqueInsert[K: Show, V: Show](k: K, v: V): TryNameMap[Unit, K, V] =
    TryNameMap[Unit, K, V]{ m =>
      m get k match {
        case Some(prev) => Failure(KeyConflict(k, v, prev))
        case None => Success(((), m + (k -> v)))
      }
    }

  /**
   * Each pair is checked against the map built so far, so a key repeated inside values also
   * conflicts. On the first conflict the whole merge fails and no earlier pair is kept.
   */
  def uniqueMerge[K: Show, V: Show](values: Iterable[(K, V)]): TryNameMap[Unit, K, V] = {
    TryNameMap[Unit, K, V]{ m =>
      @scala.annotation.tailrec
      def rec(iters: Iterable[(K, V)], acc: Map[K, V]): Try[(Unit, Map[K, V])] = {
        iters.headOption match {
          case None => Success(((), acc))
          case Some((k, v)) => acc get k match {
            case Some(prev) =>
              Failure(KeyConflict(k, v, prev))
            case None =>
              rec(iters.tail, acc + (k -> v))
          }
        }
      }
      rec(values, m)
    }
  }

  /**
   * The message renders the key and both values through their Show instances.
   */
  case class KeyConflict[K: Show, V: Show](key: K, currentDefine: V, previousDefine: V)
    extends RuntimeException {
    override def getMessage: String = {
      import cats.implicits._
      s"name conflict occurs when trying to insert (${key.show} -> "+
        s"${currentDefine.show}), previous definition is "+
        previousDefine.show
    }
  }
}

class TryNameMap[+T, K, V](val trans: Map[K, V] => Try[(T, Map[K, V])]) {

  import TryNameMap.apply

  // accessor
  def start(init: Map[K, V]): Try[T] = trans(init) map { _._1 }
  /**
   * Starts from an empty map and returns only the value, dropping the final map.
   */
  def startWithEmpty: Try[T] = trans(Map.empty).map { _._1 }

  // monadic behavior
  def map[U](f: T => U): TryNameMap[U, K, V] = {
    TryNameMap[U, K, V]{ m1 =>
      trans(m1) map { case (value, state1) =>
        (f(value), state1)
      }
    }
  }

  /**
   * On failure f never runs. On success f's step runs on the map the first step left.
   */
  def flatMap[U](f: T => TryNameMap[U, K, V]) : TryNameMap[U, K, V] = {
    TryNameMap[U, K, V]{ m1 =>
      trans(m1) match {
        case Failure(thw) => Failure(thw)
        case Success((value, m2)) => f(value).trans(m2)
      }
    }
  }

  /**
   * The handler gets only the throwable, so the map it returns becomes the new state.
   */
  def recoverWith[U >: T](pf: PartialFunction[Throwable, Try[(U, Map[K, V])]]): TryNameMap[U, K, V] = {
    apply{ m =>
      trans(m).recoverWith{ pf }
    }
  }

  def recover[U >: T](pf: PartialFunction[Throwable, (U, Map[K, V])])
      : TryNameMap[U, K, V] = {
    apply{ m =>
      trans(m).recover{ pf }
    }
  }

}
