package com.garbenor

/**
 * Empty scene template; its onEnter and onExit skip the base calls, so it is never added to the
 * input multiplexer.
 */
class DummyScene(eng: GameEngine) : BaseGame() {

    override val engine: GameEngine = eng

    override fun create() {

    }

    override fun onEnter(from: BaseGame) {
        // Override to do something
    }

    override fun onExit(to: BaseGame) {
        // Override to do something
    }

    override fun resize(width: Int,height: Int) {
        // Override to do something
    }

    override fun update(delta: Float) {
        // Override to do something
    }

    override fun render() {
        // Override to do something
    }

    override fun reset() {
        // Override to do something
    }

    override fun pause() {
        // Override to do something
    }
}
