package org.amnezia.awg

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: Application

        fun get() = instance
    }
}
