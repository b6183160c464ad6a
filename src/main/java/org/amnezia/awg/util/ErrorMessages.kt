package org.amnezia.awg.util

object ErrorMessages {
    operator fun get(throwable: Throwable): String = throwable.message ?: throwable.javaClass.simpleName
}
