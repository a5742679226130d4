package dev.selvadex.ui
