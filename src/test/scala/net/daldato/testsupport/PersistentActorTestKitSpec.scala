/*
 * Tests a persistence test kit by running specs on it. They check that deleteDBFiles removes the
 * journal directory, that the spec's config sits over the kit's defaults, that a persistent actor
 * replays its events after each termination helper, and that failing yields a future's expected
 * exception.
 */
package net.daldato.testsupport

import akka.actor.Props
import akka.persistence.PersistentActor
import com.typesafe.config.ConfigFactory
import java.nio.file.{ Files, Paths }
import org.scalatest.exceptions.TestFailedException
import scala.concurrent.Future

class EventLog extends PersistentActor {
  var events = Vector.empty[String]
  def persistenceId = "log"
  /**
   * Recovered strings rebuild events in journal order, and a new command is appended only once
   * persisted.
   */
  def receiveRecover = { case e: String => events :+= e }
  def receiveCommand = { case e: String => persist(e) { _ => events :+= e; sender() ! events } }
}

class PersistentActorTestKitSpec extends PersistentActorTestKit("spec",
  ConfigFactory.parseString("spec.key = 42").withFallback(PersistentActorTestKit.config)) {
  import FailingFuture._

  "The kit" should {
    "delete a journal left behind, and pass over a missing one" in {
      val dir = Paths.get(PersistentActorTestKit.Dir)
      Files.createDirectories(dir.resolve("old"))
      deleteDBFiles()
      Files.exists(dir) shouldBe false
      // The directory is already gone here, so this second call must not throw.
      deleteDBFiles()
    }
    "start the system with the spec's own config" in {
      system.settings.config.getInt("spec.key") shouldBe 42
    }
    "recover a persistent actor after each graceful termination" in {
      system.actorOf(Props[EventLog], "log") ! "a"
      expectMsg(Vector("a"))
      gracefullyTerminatUserActor("log")
      // Reusing the name "log" needs the old actor stopped, and the reply ["a","b"] proves "a" was
      // recovered.
      system.actorOf(Props[EventLog], "log") ! "b"
      expectMsg(Vector("a", "b"))
      gracefullyTerminateActor("/user/log")
      system.actorOf(Props[EventLog], "log") ! "c"
      expectMsg(Vector("a", "b", "c"))
    }
    "only warn when no actor lives at the path" in {
      gracefullyTerminateActor("/user/none")
    }
    "give the expected failure of a future, and fail on any other outcome" in {
      Future.failed(new IllegalStateException("x")).failing[IllegalStateException].getMessage shouldBe "x"
      a[TestFailedException] should be thrownBy Future.successful(1).failing[IllegalStateException]
      a[TestFailedException] should be thrownBy Future.failed(new RuntimeException).failing[IllegalStateException]
    }
  }
}
