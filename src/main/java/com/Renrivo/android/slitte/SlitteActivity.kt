package com.Renrivo.android.slitte

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SlitteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
