package dev.calbevik.core.model.cvss.v3
