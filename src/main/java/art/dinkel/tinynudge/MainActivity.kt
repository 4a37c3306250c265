package art.dinkel.tinynudge

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole interface is composed from TinyNudgeRoot.
        setContent { TinyNudgeRoot() }
    }
}
