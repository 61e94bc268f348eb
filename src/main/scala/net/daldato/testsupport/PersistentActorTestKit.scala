/*
 * Gives ScalaTest WordSpec suites an actor system whose persistence journal is LevelDB under a
 * fixed directory. The directory is cleared before the suite runs and the system is shut down
 * afterwards. FailingFuture adds a way to wait on a future and get back the exception it failed
 * with.
 */
package net.daldato.testsupport

import akka.actor.ActorSystem
import akka.testkit.{ ImplicitSender, TestKit }
import com.typesafe.config.{Config, ConfigFactory}
import org.scalatest.concurrent.{ ScalaFutures, Waiters }
import org.scalatest.{ Assertions, BeforeAndAfterAll, Matchers, WordSpecLike }
import scala.concurrent.Future
import scala.reflect.io.Path
import scala.util.{ Failure, Try }

object PersistentActorTestKit {
  val Dir = "target/journal"

  /**
   * The inline settings take precedence over the loaded configuration because they come before
   * withFallback.
   */
  lazy val config: Config = {
    ConfigFactory.parseString(
      s"""
       | akka {
       |   persistence {
       |     journal.plugin = "akka.persistence.journal.leveldb"
       |     journal.leveldb {
       |       dir = $Dir
       |       native = off
       |     }
       |   }
       | }
      """.stripMargin
    ).withFallback(ConfigFactory.load()).resolve()
  }
}
abstract class PersistentActorTestKit(actorSystemName: String, config: Config = PersistentActorTestKit.config)
  extends TestKit(ActorSystem(actorSystemName, config))
  with WordSpecLike
  with Matchers
  with ScalaFutures
  with BeforeAndAfterAll
  with ActorTerminator
  with ImplicitSender {

  import PersistentActorTestKit._

  override protected def beforeAll(): Unit = deleteDBFiles()

  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  /**
   * Try swallows any error, so a missing directory does not stop the suite from starting.
   */
  protected def deleteDBFiles(): Unit = Try(Path(Dir).deleteRecursively())

  object FailingFuture {
    // Enrich `Future[A]` with `failing[T]` to assert that the future fails with the expected exception type `T`
    implicit class Failing[A](val f: Future[A]) extends Assertions with Waiters {
      def failing[T <: Throwable](implicit m: Manifest[T]): T = {
        val w = new Waiter
        f.onComplete {
          // Throwing inside the waiter records the error, so await rethrows it for intercept to
          // check against T; a successful future makes intercept fail.
          case Failure(e) => w(throw e); w.dismiss()
          case _          => w.dismiss()
        }(system.dispatcher)
        intercept[T] { w.await() }
      }
    }
  }
}
