/*
 * Stops an actor during a test: resolves its path with Identify, sends PoisonPill, awaits
 * Terminated, then pauses briefly. Must be mixed into a TestKitBase, which supplies the actor
 * system.
 */
package net.daldato.testsupport

import akka.actor.{ActorIdentity, Identify, PoisonPill}
import akka.testkit.{TestKitBase, TestProbe}

trait ActorTerminator { this: TestKitBase =>

  /**
   *
   * @param path Absolute path of the actor, i.e. '/user/MyActor', has to be {{{/system/.../...}}} for system actors
   */
  def gracefullyTerminateActor(path: String): Unit = {
    system.log.info(s"=> Gracefully shutdown actor $path")
    val probe = TestProbe()
    system
      .actorSelection(path)
      .tell(Identify(1), probe.ref)

    // Any reply other than a defined identity with correlation id 1 logs a warning and returns
    // without stopping anything.
    val actorRef = probe.expectMsgPF(hint = "identify response"){
      case ActorIdentity(1, actorRefOption) if actorRefOption.isDefined => actorRefOption.get
      case _ =>
        system.log.warning("No actor with path={} found!", path)
        return
    }

    // Watching before PoisonPill ensures the Terminated message cannot be missed.
    probe.watch(actorRef)
    actorRef.tell(PoisonPill, probe.ref)
    probe.expectTerminated(actorRef)

    system.log.info("=> ... terminated, waiting grace period ....")

    Thread.sleep(500)

    system.log.info("=> ... finally terminated!")
  }

  /**
   * Builds the path under the user guardian, e.g. "MyActor" becomes "/user/MyActor".
   */
  def gracefullyTerminatUserActor(actorName: String): Unit =
    gracefullyTerminateActor(s"/user/$actorName")
}
