package com.draveren.shared;

public final class R {
    private R() {}
}
