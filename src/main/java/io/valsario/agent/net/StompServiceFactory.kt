package io.valsario.agent.net

import org.springframework.beans.factory.annotation.Lookup
import org.springframework.stereotype.Component

@Component
open class StompServiceFactory {
  // Spring overrides this method to hand out a fresh "stompServiceImpl" bean.
  @Lookup("stompServiceImpl")
  open fun getInstance(): StompService {
    // Only runs on an instance Spring didn't subclass; keep class and method open.
    throw NotImplementedError("Lookup")
  }
}
