package com.draveren.app.data

/** The flat key searchProperties' SQL compares: the text without '-', ' ' and '/' ("B-12/4" -> "B124"). */
fun flatKey(text: String): String = text.filter { it != '-' && it != ' ' && it != '/' }
