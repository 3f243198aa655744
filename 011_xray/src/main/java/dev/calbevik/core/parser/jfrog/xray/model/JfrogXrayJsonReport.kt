package dev.calbevik.core.parser.jfrog.xray.model
