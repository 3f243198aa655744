/*
 * Builds the command tree and passes the arguments to Clikt to parse and dispatch.
 */
package dev.calbevik.core.cli

import com.github.ajalt.clikt.core.main
import com.github.ajalt.clikt.core.subcommands

/**
 * CLI entrypoint for the Calbevik library
 */
fun main(args: Array<String>) {
    calbevikCli().main(args)
}

/**
 * Report holds five subcommands beneath it, and Scan sits beside Report at the top level.
 */
fun calbevikCli() =
    CalbevikCli()
        .subcommands(
            CalbevikCli.Report()
                .subcommands(
                    CalbevikCli.Report.Convert(),
                    CalbevikCli.Report.List(),
                    CalbevikCli.Report.Show(),
                    CalbevikCli.Report.Create(),
                    CalbevikCli.Report.Compare()
                ),
            CalbevikCli.Scan()
        )
