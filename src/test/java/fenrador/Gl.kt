package fenrador

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * One libGDX window per test JVM, on a daemon thread; tests hand it blocks and wait for them.
 * The window's own listener draws nothing: tests drive their WindowWatcher inside the blocks.
 */
object Gl {
	const val SIZE = 128
	private var loop: Thread? = null

	fun start() {
		val created = CountDownLatch(1)
		loop = thread(isDaemon = true, name = "gl") {
			Lwjgl3Application(object : ApplicationAdapter() {
				override fun create() = created.countDown()
			}, Lwjgl3ApplicationConfiguration().apply {
				setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 3)
				disableAudio(true)
				setWindowedMode(SIZE, SIZE)
				setResizable(false)
			})
		}
		check(created.await(60, TimeUnit.SECONDS)) { "no GL window" }
	}

	fun stop() {
		Gdx.app.exit()
		loop?.join(10_000)
	}

	fun <T> run(block: () -> T): T {
		val result = CompletableFuture<T>()
		Gdx.app.postRunnable {
			try {
				result.complete(block())
			} catch (error: Throwable) {
				result.completeExceptionally(error)
			}
		}
		return try {
			result.get(120, TimeUnit.SECONDS)
		} catch (error: java.util.concurrent.ExecutionException) {
			throw error.cause!!
		}
	}

	/** Fails unless each of the red, green and blue channels is within tolerance of expected. */
	fun assertColor(expected: Color, actual: Color, tolerance: Float = 0.02f, where: String = "") =
		assertTrue(listOf(actual.r - expected.r, actual.g - expected.g, actual.b - expected.b).all { abs(it) < tolerance }, "${where}expected $expected, got $actual")

	/** The pixel at (x, y) of the bound frame buffer, y counted from the bottom. */
	fun pixel(x: Int, y: Int): Color {
		val pixmap = Pixmap.createFromFrameBuffer(x, y, 1, 1)
		return Color(pixmap.getPixel(0, 0)).also { pixmap.dispose() }
	}
}

class GlExtension : BeforeAllCallback {
	override fun beforeAll(context: ExtensionContext) {
		context.root.getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent("gl") {
			Gl.start()
			ExtensionContext.Store.CloseableResource { Gl.stop() }
		}
	}
}
