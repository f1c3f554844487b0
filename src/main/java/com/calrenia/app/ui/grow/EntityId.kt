package com.calrenia.app.ui.grow

/** A Home Assistant entity id, such as `switch.tasmota_162`. */
typealias EntityId = String
