/*
 * Defines a Clikt command tree whose root prints a notice before any subcommand runs, with a Scan
 * command and a Report group holding Create, Convert, Show, Compare and List. Report commands read
 * stored scan records through sarifStorage and hand them to CliFunctions helpers for parsing,
 * normalization and comparison. They write files with saveReport and render results as Mordant
 * tables and grids on the command's terminal. Every Report subcommand installs a CliLogger as its
 * first step when its CommonOptions verbose flag is set. When a storage lookup finds nothing, the
 * command prints a colored message and throws ProgramResult(1), so Clikt exits with status 1
 * instead of continuing.
 */
package dev.calbevik.core.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.core.context
import com.github.ajalt.clikt.core.terminal
import com.github.ajalt.clikt.output.MordantHelpFormatter
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.arguments.optional
import com.github.ajalt.clikt.parameters.groups.provideDelegate
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.options.split
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.file
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.mordant.rendering.TextColors.brightGreen
import com.github.ajalt.mordant.rendering.TextColors.brightRed
import com.github.ajalt.mordant.rendering.TextColors.brightYellow
import com.github.ajalt.mordant.rendering.TextColors.green
import com.github.ajalt.mordant.rendering.TextColors.red
import com.github.ajalt.mordant.rendering.TextColors.yellow
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.TextStyles.bold
import com.github.ajalt.mordant.rendering.TextStyles.italic
import com.github.ajalt.mordant.rendering.Widget
import com.github.ajalt.mordant.table.grid
import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.widgets.definitionList
import com.github.ajalt.mordant.widgets.progress.MultiProgressBarWidgetMaker
import com.github.ajalt.mordant.widgets.progress.ProgressBarMakerRow
import com.github.ajalt.mordant.widgets.progress.ProgressBarWidgetMaker
import dev.calbevik.core.cli.CliFunctions.NormalizeBy
import dev.calbevik.core.cli.CliFunctions.ReportFormat
import dev.calbevik.core.cli.CliFunctions.autoParseAndNormalize
import dev.calbevik.core.cli.CliFunctions.compareComponents
import dev.calbevik.core.cli.CliFunctions.compareUtils
import dev.calbevik.core.cli.CliFunctions.display
import dev.calbevik.core.cli.CliFunctions.displayReport
import dev.calbevik.core.cli.CliFunctions.normalizationPercentString
import dev.calbevik.core.cli.CliFunctions.sarifStorage
import dev.calbevik.core.cli.CliFunctions.saveReport
import dev.calbevik.core.cli.CliFunctions.setLogger
import dev.calbevik.core.model.generic.IssueStatus.CHANGED
import dev.calbevik.core.model.generic.IssueStatus.NEW
import dev.calbevik.core.model.generic.IssueStatus.REMOVED
import dev.calbevik.core.model.generic.IssueStatus.UNCHANGED
import dev.calbevik.core.model.generic.IssueStatus.UNKNOWN
import dev.calbevik.core.util.CommonUtils
import dev.calbevik.core.util.Extensions.display
import dev.calbevik.core.util.storage.Extensions.displayBestAlias
import dev.calbevik.core.util.storage.Extensions.uniqueLatestVersions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.days

/**
 * Root of the command tree. It parses its own CommonOptions and prints a notice, and all real work
 * happens in the nested subcommands.
 */
class CalbevikCli : CliktCommand() {

    /**
     * Both steps run when the root command object is constructed, which is before Clikt parses any
     * arguments or calls run.
     */
    init {
        // Keep slf4j's own diagnostic output down to warnings
        System.setProperty("slf4j.internal.verbosity", "WARN")

        context {
            // Help text lists default values and marks required options.
            helpFormatter = {
                MordantHelpFormatter(
                    context = it,
                    showDefaultValues = true,
                    showRequiredTag = true
                )
            }
        }
    }

    /**
     * Each command declares its own CommonOptions, so those options are accepted at that command's
     * level.
     */
    private val commonOptions by CommonOptions()

    /**
     * The help text uses a terminal hyperlink whose target and visible text are the same string,
     * so terminals without hyperlink support still show the readable text.
     */
    override fun help(context: Context): String {
        val url = "https://product.example"

        return "Calbevik CLI - visit us at ${TextStyles.hyperlink(url)(url)}"
    }

    /**
     * Clikt runs this parent command before any subcommand, so the notice prints ahead of every
     * subcommand's output.
     */
    override fun run() {
        // The string is interpolated first and trimMargin runs afterwards. Each line loses
        // everything up to and including its leading margin character, so the source indentation
        // never reaches the output, while the styled inserts stay in place on their lines.
        terminal.println(
            """
            |
            |
            |Thank you for your interest in our products! Can't wait to hear from you at ${
                TextStyles.hyperlink("mailto:hello@product.example")("hello@product.example")
            } 📧
            |
            |🚧 Please note that this is an ${
                (yellow + italic)("experimental")
            } version of our software 🚧
            |
            |${
                (yellow + bold)("UNDER NO CIRCUMSTANCE SHALL WE HAVE ANY LIABILITY TO YOU FOR ANY LOSS OR DAMAGE OF ANY KIND INCURRED AS A RESULT OF THE USE OF THIS SOFTWARE. YOUR USE OF THIS SOFTWARE IS SOLELY AT YOUR OWN RISK")
            }
            |
        """.trimMargin()
        )
    }

    /**
     * This command only declares options. run passes its coroutine scope to runScan, which reads
     * the parsed values from these properties.
     */
    class Scan : CliktCommand() {
        /**
         * Each --image occurrence adds one entry, and an absent option gives an empty list.
         */
        val image by option(help = "Include image scan (can be multiple)").multiple()
        /**
         * Clikt checks every value at parse time: the path must exist and must be a directory, so
         * a regular file or a missing path is rejected before run is called.
         */
        val code by
        option(help = "Include code scan of a directory (can be multiple)").file(
            mustExist = true,
            canBeFile = false,
            canBeDir = true
        ).multiple()

        /**
         * Any of the three spellings sets the same value. It stays null when none of them is
         * given.
         */
        val name by option("--as", "--name", "--project", help = "Project name")
        /**
         * This is null when the option is not given. Nothing in this class fills in a value.
         */
        val version by option(help = "Project version (if not set and required, we'll use a timestamp)")

        /**
         * Positional arguments must be existing, readable regular files, and directories are
         * rejected at parse time. Zero files are accepted because the list is not required.
         */
        val fromFile by argument(help = "File(s) containing list of targets (text or YAML)").file(
            mustExist = true,
            mustBeReadable = true,
            canBeFile = true,
            canBeDir = false
        ).multiple(required = false).optional()

        /**
         * The value is parsed as an Int, so non-numeric text fails during parsing with a usage
         * error.
         */
        val jobs by option(help = "Maximum parallel jobs").int().default(3)

        /**
         * Scanner lists are comma-separated within one option value. An absent option gives an
         * empty list.
         */
        val enable
                by option(help = "Enable specific scanner(s)").split(",").default(emptyList())
        /**
         * This uses the same comma splitting as enable, so --only=a,b yields the two-element list
         * [a, b].
         */
        val only
                by option(help = "Enable only specific scanner(s) (will disable the rest)").split(",").default(emptyList())
        /**
         * This is parsed like enable and only. Each of the three lists is kept separate here, and
         * none of them is checked against the others.
         */
        val disable
                by option(help = "Disable specific scanner(s)").split(",").default(emptyList())

        /**
         * The TTL stays a raw string here. "24h" applies when the option is absent, and the help
         * text documents "0" as disabling the cache.
         */
        val ttl by option(
            help = "Scan cache TTL. Example: '3d 1h 30m'. " +
                    "Use '--ttl=0' to disable. Please note that weeks, months and years " +
                    "are not currently supported."
        ).default("24h")

        /**
         * This is a boolean flag that is false unless it is passed.
         */
        val dontPull by
        option(help = "Don't try to pull images (may cause scanning to fail)").flag(
            default = false
        )

        /**
         * This is parsed as an Int and defaults to 5 when absent. No range is enforced here.
         */
        val retries by option(help = "Max retries").int().default(5)
        /**
         * Like dontPull, this is a boolean flag that is false unless passed.
         */
        val snykOssContainer by
        option(help = "EXPERIMENTAL: Use container-based Snyk Open Source scanner").flag(
            default = false
        )

        val commonOptions by CommonOptions()

        /**
         * This text is shown in the parent's command list and in this command's own help.
         */
        override fun help(context: Context): String {
            return "Scan a target(s) and store results in internal storage"
        }

        override fun run() {
            // Scan work runs on IO threads capped at the --jobs count, 3 by default.
            // limitedParallelism rejects a value below 1, so --jobs=0 fails here before any scan
            // starts.
            runBlocking(Dispatchers.IO.limitedParallelism(jobs)) { runScan(this) }
        }

        /**
         * Lays progress bars out as a definition list instead of the default multi-bar grid.
         * buildCells produces one list of cells per row, and flatten joins them into a single
         * list. windowed(2, 2) then takes non-overlapping pairs, so cells [a, b, c, d] become
         * entries a→b and c→d. With an odd cell count the last cell is dropped, because windowed
         * leaves out partial windows by default.
         */
        object VerticalProgressBarMaker : ProgressBarWidgetMaker {
            override fun build(rows: List<ProgressBarMakerRow<*>>): Widget {
                return definitionList {
                    // Inline mode puts each term and its description on the same line instead of
                    // stacking them.
                    inline = true
                    // Consecutive cell pairs become term/description entries
                    for ((term, desc) in MultiProgressBarWidgetMaker.buildCells(rows).flatten().windowed(2, 2)) {
                        // In each pair the first cell is the term and the second is its
                        // description.
                        entry(term, desc)
                    }
                }
            }
        }


    }

    /**
     * This group has no options of its own. Clikt parses its arguments up to the subcommand name
     * and then hands over.
     */
    class Report : CliktCommand() {
        override fun help(context: Context): String {
            return "Report file operations (has subcommands)"
        }

        /**
         * This is a pure group command with no behaviour of its own beyond dispatching to
         * subcommands.
         */
        override fun run() = Unit


        /**
         * Builds one report file from stored scans of a name and optional version.
         */
        class Create : CliktCommand() {

            private val commonOptions by CommonOptions()

            /**
             * The target file is required but is not checked for existence, so an existing file
             * path is accepted.
             */
            private val to by option(help = "New report file name").file().required()
            /**
             * The choice keys are the enum constant names. With ignoreCase, "csv" and "CSV" both
             * map to ReportFormat.CSV, and any other word fails at parse time.
             */
            private val format by option(help = "Report file format")
                .choice(ReportFormat.entries.associateBy { it.name }, ignoreCase = true)
                .default(ReportFormat.CSV)

            /**
             * Create normalizes duplicates by ID by default. Convert defaults to DISABLED.
             */
            private val normalizeBy by option(help = "Duplicate issue processing logic")
                .choice(NormalizeBy.entries.associateBy { it.name }, ignoreCase = true)
                .default(NormalizeBy.ID)

            /**
             * Each occurrence adds one scanner name, and the command-line order is kept because it
             * expresses preference. An absent option gives an empty list.
             */
            private val prefer by
            option(help = "Preferred scanner(s) in order of preference (overrides criticality/score)")
                .multiple()

            /**
             * This is a required positional argument, so omitting it is a usage error.
             */
            private val name by argument(help = "Project or component name")
            /**
             * This is a plain flag that defaults to false.
             */
            private val display by option(help = "Display the report in terminal").flag()

            /**
             * If this is omitted, the latest stored version of the name is used.
             */
            private val version by argument(help = "Version (latest if not specified)").optional()

            override fun help(context: Context): String {
                return "Create a generic report from stored scan results"
            }

            /**
             * runBlocking gives the body a coroutine scope, and run returns only when it finishes.
             * Found records are grouped by lowercase name and version, so "App"/"1.0" and
             * "app"/"1.0" share a group while a null version forms its own group. Each group is
             * normalized separately by autoParseAndNormalize with normalizeBy and prefer, and the
             * groups are then flattened into one issue list.
             */
            override fun run() = runBlocking {
                // The verbose logger is installed before storage is read, so storage logging goes
                // through it.
                if (commonOptions.verbose) {
                    // The logger is named "Calbevik" and writes to this command's terminal.
                    setLogger(CliLogger("Calbevik", terminal))
                }

                // The notice is printed before the storage lookup, so it appears even when no
                // records are found.
                if (version == null) {
                    terminal.println(yellow("No version provided - using the latest one"))
                }

                // A null result means no stored scans matched the name and version. It takes the
                // error path and exits with status 1.
                sarifStorage.resolveLatestScans(name, version)?.let { latest ->
                    val normalizedReportData =
                        latest
                            .groupBy { it.logInfo.name.lowercase() to it.logInfo.version?.lowercase() }
                            .asSequence()
                            .associateWith { (_, projectScans) ->
                                autoParseAndNormalize(projectScans, normalizeBy, prefer)
                            }

                    // Every issue is copied with the targets and components of its own group.
                    // Scans without a target add nothing. Components are deduplicated
                    // case-insensitively by name and version.
                    val finalReport =
                        normalizedReportData
                            .flatMap { report ->
                                report.value.map { issue ->
                                    issue.copy(
                                        targets = report.key.value.mapNotNull { it.runInfo.target }.toSet(),
                                        projects = report.key.value
                                            .map { it.logInfo }
                                            .distinctBy { it.name.lowercase() to it.version?.lowercase() }
                                            .toSet()
                                    )
                                }
                            }

                    // The file is written before anything is shown in the terminal.
                    saveReport(finalReport, to.path, format)

                    // The terminal view uses the same finalReport that was just written to the
                    // file.
                    if (display) {
                        displayReport(finalReport, terminal)
                    }
                }
                    ?: run {
                        // For name "app" and version "2" this prints: No records found for 'app'
                        // version '2'.
                        terminal.println(
                            red(
                                StringBuilder()
                                    .append("No records found for '")
                                    .append(name)
                                    .append("'")
                                    .apply {
                                        // The version is appended only when given, so the message
                                        // never shows "null".
                                        if (version != null) {
                                            // This opens the version fragment, and the two appends
                                            // below close it with the version and a quote.
                                            append(" version '")
                                            append(version)
                                            append("'")
                                        }
                                    }
                                    .toString()
                            )
                        )
                        // ProgramResult makes Clikt exit with this status without printing a stack
                        // trace.
                        throw ProgramResult(1)
                    }
            }
        }

        /**
         * Turns existing report files into one file in the generic format, optionally normalizing
         * duplicates, and prints a per-file summary.
         */
        class Convert : CliktCommand() {
            private val commonOptions by CommonOptions()

            /**
             * Each file must exist, be a readable regular file and not a directory, and this is
             * checked at parse time. The argument list itself may be empty, which run rejects.
             */
            private val from by argument(help = "Original report file(s)").file(
                mustExist = true,
                canBeFile = true,
                canBeDir = false,
                mustBeReadable = true
            ).multiple(required = false)

            /**
             * This is required and is not checked for existence.
             */
            private val to by option(help = "New (converted) report file name").file().required()

            private val format by option(help = "Report file format")
                .choice(ReportFormat.entries.associateBy { it.name }, ignoreCase = true)
                .default(ReportFormat.CSV)

            /**
             * Here the DISABLED default means the reduction line below is skipped unless another
             * mode is chosen.
             */
            private val normalizeBy by option(help = "Duplicate issue processing logic")
                .choice(NormalizeBy.entries.associateBy { it.name }, ignoreCase = true)
                .default(NormalizeBy.DISABLED)

            /**
             * The order of the scanner names is kept as given and passed to autoParseAndNormalize.
             */
            private val prefer by
            option(
                help =
                    "Preferred scanner(s) in order of preference to override the default normalization process"
            )
                .multiple()

            /**
             * This is a flag that is false unless passed.
             */
            private val display by
            option(help = "Display the report in terminal").flag(default = false)

            /**
             * This is the one-line description shown in the Report group's command list.
             */
            override fun help(context: Context): String {
                return "Convert previously created reports from to generic format"
            }

            /**
             * The steps run in a fixed order: parse and normalize all files, print the counts,
             * save the combined findings, optionally display them, then print the per-file tables.
             */
            override fun run() = runBlocking {
                if (commonOptions.verbose) {
                    setLogger(CliLogger("Calbevik", terminal))
                }

                // The argument accepts zero files, so the empty case is rejected here. require
                // throws IllegalArgumentException rather than returning an exit code.
                require(from.isNotEmpty()) {
                    "This function requires at least one report file as a parameter"
                }

                // combined holds the possibly normalized findings. original maps each input file
                // to its unnormalized findings, and a file that was not recognized maps to an
                // empty list.
                val (combined, original) = CliFunctions.autoParseAndNormalize(from, normalizeBy, prefer)

                // This is the finding count before normalization, summed over all files. For files
                // with 10, 5 and 0 findings it is 15. The reduction percentage compares this with
                // the combined size.
                val originalSize = original.values.sumOf { it.size }

                // This count is printed whatever normalizeBy is set to.
                terminal.println("Collected $originalSize findings total")

                // The size and reduction line only makes sense when normalization ran.
                if (normalizeBy != NormalizeBy.DISABLED) {
                    // The unnormalized total comes first and the combined size second. For
                    // example, 15 findings reduced to 12 are passed as (15, 12).
                    terminal.println(
                        "Normalized size: ${combined.size} findings (${normalizationPercentString(originalSize, combined.size)} size reduction)"
                    )
                }

                // to.path is the path as given, so a relative name stays relative in this message
                // and in the save below.
                terminal.println("Writing report to: '${to.path}'")

                // Only the combined findings are written to the file. The per-file originals
                // appear only in the tables printed later.
                saveReport(combined, to.path, format)

                // The display uses the same combined list that was saved.
                if (display) {
                    displayReport(combined, terminal)
                }

                // Files with findings get a table of scanners and counts. Files with none are
                // listed separately. Neither table is printed when its subset is empty.
                original
                    .filter { it.value.isNotEmpty() }
                    .let { notempty ->
                        if (notempty.isNotEmpty()) {
                            // There is one row per recognized file, with counts taken from the
                            // unnormalized findings of that file.
                            terminal.println(
                                table {
                                    header {
                                        style = brightGreen + bold

                                        row("File", "Scanner(s)", "Original issue count")
                                    }
                                    body {
                                        // Scanner names from every issue's detectedBy are merged,
                                        // deduplicated, sorted and joined with the default ", "
                                        // separator. Issues detected by [b, a] and [a] give "a,
                                        // b". The count is the file's original issue count.
                                        notempty.forEach { (file, issues) ->
                                            row(
                                                file.path,
                                                issues
                                                    .flatMap { it.detectedBy }
                                                    .distinct()
                                                    .sorted()
                                                    .joinToString(),
                                                issues.size
                                            )
                                        }
                                    }
                                }
                            )
                        }
                    }

                // These are the files whose unnormalized list is empty.
                original
                    .filter { it.value.isEmpty() }
                    .let { empty ->
                        if (empty.isNotEmpty()) {
                            terminal.println(
                                table {
                                    header {
                                        style = brightYellow + bold

                                        row("Files were not recognized (or contained no findings)")
                                    }
                                    // Each unrecognized file gets a single-cell row with its path.
                                    body { empty.keys.forEach { row(it.path) } }
                                }
                            )
                        }
                    }

                // This is printed only after all output and the file write have completed without
                // throwing.
                terminal.println(brightGreen("Done!"))
            }
        }

        /**
         * Shows the stored scans of a name, grouped by component, and marks scans that lag behind
         * the newest one in their group.
         */
        class Show : CliktCommand() {
            /**
             * This is a required positional argument.
             */
            private val name by argument(help = "Project or component name")
            /**
             * This is null when the second positional argument is absent, and the lookup then runs
             * with a null version.
             */
            private val version by argument(help = "Version (if known)").optional()

            /**
             * This is used only in the not-found message. It falls back to a plain label when no
             * version was given.
             */
            private fun toDisplayString(name: String, version: String?) = version?.let {
                // This branch runs only when a version was given, so toAliasString always receives
                // a non-null version here.
                CommonUtils.toAliasString(name, version)
            } ?: "$name (version not provided)"

            /**
             * These are per-command options, read in run to decide on the verbose logger.
             */
            private val commonOptions by CommonOptions()

            override fun help(context: Context): String {
                return "Show information on a stored project"
            }

            /**
             * Unlike the other Report commands, this body is not wrapped in runBlocking.
             */
            override fun run() {
                if (commonOptions.verbose) {
                    setLogger(CliLogger("Calbevik", terminal))
                }

                // The elvis branch prints and then throws, so scanRecords is non-null after this
                // statement.
                val scanRecords =
                    sarifStorage.resolveLatestScans(name, version) ?: run {
                        terminal.println(
                            brightRed("Could not find any records for ${toDisplayString(name, version)}")
                        )

                        throw ProgramResult(1)
                    }

                // Groups use the uppercased name and version, so records that differ only in case
                // share one row.
                terminal.println(
                    table {
                        header {
                            style = brightGreen + bold

                            row("Component", "Type", "Scans")
                        }
                        body {
                            scanRecords
                                .groupBy { it.logInfo.name.uppercase() to it.logInfo.version?.uppercase() }
                                .forEach { (_, sameStuff) ->
                                    if (sameStuff.isEmpty()) TODO("Empty group")
                                    // style = null sets no explicit style on this row.
                                    row {
                                        style = null
                                        // The first record of the group supplies the alias shown
                                        // for the whole group.
                                        cell(sameStuff.first().displayBestAlias())
                                        // The target type cell is null when the first record has
                                        // no target.
                                        cell(sameStuff.first().runInfo.target?.type?.display())
                                        // The third cell nests a grid with one line per scan in
                                        // the group.
                                        cell(
                                            grid {
                                                // Each group's newest timestamp is the reference
                                                // point for marking stale scans.
                                                val mostRecentScan =
                                                    sameStuff.maxOf { it.logInfo.timestamp}
                                                // Scans are listed oldest first. Stale ones are
                                                // colored by the comparison with mostRecentScan
                                                // below.
                                                sameStuff
                                                    .sortedBy { it.logInfo.timestamp}
                                                    .forEach {
                                                        row {
                                                            // A scan is shown in yellow when it is more than one
                                                            // day older than the newest scan in its group. With
                                                            // the newest at 12:00, a scan at 11:00 the day
                                                            // before is yellow and one at 13:00 is not. Exactly
                                                            // 24 hours earlier is not yellow.
                                                            style =
                                                                if (it.logInfo.timestamp < mostRecentScan.minus(1.days)) {
                                                                    yellow
                                                                } else {
                                                                    null
                                                                }

                                                            // The scanner is shown next to the timestamp of its
                                                            // scan.
                                                            cell(it.runInfo.scanner)
                                                            // The timestamp is rendered with the display
                                                            // extension.
                                                            cell(it.logInfo.timestamp.display())
                                                        }
                                                    }
                                            }
                                        )
                                    }
                                }
                        }
                    }
                )
            }
        }

        /**
         * Compares two stored project versions. It always prints a component overview and writes a
         * detailed report only when --to is given.
         */
        class Compare : CliktCommand() {
            private val commonOptions by CommonOptions()

            /**
             * Without this option no file is written, and a hint is printed at the end instead.
             */
            private val to by option(help = "Target report file name (required for detailed comparison output)").file()
            private val format by option(help = "Report file format")
                .choice(ReportFormat.entries.associateBy { it.name }, ignoreCase = true)
                .default(ReportFormat.CSV)

            /**
             * The four positional arguments are all required and are read in this order: project 1
             * name, project 1 version, project 2 name, project 2 version.
             */
            private val project1 by argument(help = "Project 1 name")
            private val version1 by argument(help = "Project 1 version")
            private val project2 by argument(help = "Project 2 name")
            private val version2 by argument(help = "Project 2 version")

            /**
             * The order of the names is kept and passed to compareReports.
             */
            private val prefer by
            option(help = "Preferred scanner(s) in order of preference to override default reduce functions")
                .multiple()

            override fun help(context: Context): String {
                return "Compare reports on two stored projects or components"
            }

            /**
             * Both lookups run before any output apart from the not-found messages, and a failing
             * first lookup stops the command before the second is tried.
             */
            override fun run() = runBlocking {
                if (commonOptions.verbose) {
                    setLogger(CliLogger("Calbevik", terminal))
                }
                
                // Both versions are required arguments, so these messages always show a concrete
                // version.
                val project1data =
                    sarifStorage.resolveLatestScans(project1, version1) ?: run {
                        // The message shows both arguments exactly as typed, because both versions
                        // are required.
                        terminal.println(
                            red("No records found for project '$project1' version '$version1'")
                        )
                        // This exits with status 1, and project 2 is never looked up.
                        throw ProgramResult(1)
                    }

                val project2data =
                    sarifStorage.resolveLatestScans(project2, version2) ?: run {
                        // This has the same shape as the project 1 message, with the second pair
                        // of arguments.
                        terminal.println(
                            red("No records found for project '$project2' version '$version2'")
                        )
                        // This exits with status 1 after project 1 has already been resolved.
                        throw ProgramResult(1)
                    }

                // The detailed report and the overview are produced only when both projects
                // returned records.
                if (project1data.isNotEmpty() && project2data.isNotEmpty()) {

                    // The detailed report is built only when --to is given. Every stored record of
                    // both projects is parsed, and the file is written to the absolute path.
                    to?.let {
                        // This line is printed before parsing begins.
                        terminal.println(bold("Generating detailed vulnerability comparison report..."))

                        // Each stored record is parsed on its own and the results are
                        // concatenated, so this list holds project 1's findings from all its
                        // records.
                        val report1 = project1data.flatMap { data -> CliFunctions.autoParseRecord(data) }
                        val report2 = project2data.flatMap { data -> CliFunctions.autoParseRecord(data) }

                        // Project 1 is passed first and project 2 second, so the argument order
                        // fixes which project is treated as the baseline.
                        val comparedReport = compareUtils.compareReports(report1, report2, prefer)

                        // The absolute path is used here, while Create and Convert pass the path
                        // as given.
                        saveReport(comparedReport, it.absolutePath, format)

                        // it is the File from --to, so its string form is printed as the user
                        // supplied it.
                        terminal.println(
                            (bold + green)("💾 Vulnerability comparison report saved to $it\n")
                        )
                    }

                    // Show overview
                    val componentComparisonResult = compareComponents(project1data, project2data)

                    // Each value of the result is read as a triple whose first element is the
                    // status and whose second and third elements are lists of versions.
                    terminal.println(
                        grid {
                            // The title row is followed by an empty spacer row.
                            row(bold("Component comparison:"))
                            // This is an empty row used as a spacer.
                            row()

                            // Sections always appear in this order: removed, new, changed,
                            // unchanged. A status with no components gets no section.
                            listOf(REMOVED, NEW, CHANGED, UNCHANGED).forEach { status ->
                                componentComparisonResult.filter { it.value.first == status }.let {
                                        // Sections with no components print nothing, not even
                                        // their heading.
                                        if (it.isNotEmpty()) {
                                            // The heading reads as the status display name
                                            // followed by the count, for example "<name> x 3" when
                                            // three components have that status.
                                            row {
                                                style = bold.style
                                                // The first cell holds the status name and how many
                                                // components it has.
                                                cell("${status.displayName} x ${it.size}")
                                                // Only the changed section has separate From and To
                                                // columns, matching its three-cell rows.
                                                if (status == CHANGED ) {
                                                    // Only CHANGED rows have a third cell, so the
                                                    // heading adds labels for the second and third
                                                    // columns.
                                                    cells("From", "To")
                                                }
                                            }
                                            // Each status has its own branch.
                                            when(status) {
                                                // For these statuses, both version lists are merged
                                                // into one sorted, deduplicated cell.
                                                REMOVED, NEW, UNCHANGED -> it.forEach { (k, v)
                                                    -> row {
                                                                // The first cell is the component key.
                                                                cell(k)
                                                                // For example, second [1.0] and third [0.9, 1.0]
                                                                // give 0.9 and 1.0 on separate lines, with the
                                                                // duplicate removed.
                                                                cell(
                                                                    (v.second + v.third)
                                                                        .sorted()
                                                                        .distinct()
                                                                        .joinToString(separator = "\n"
                                                                        )
                                                                )
                                                            }}
                                                // For a changed component the second and third lists
                                                // get separate columns and are kept in their
                                                // existing order, without sorting or deduplication.
                                                CHANGED -> it.forEach { (k, v) -> row{
                                                    // The component key goes in the first column.
                                                    cell(k)
                                                    // The second element of the triple goes under the
                                                    // From heading, one entry per line.
                                                    cell(v.second.joinToString(separator = "\n"))
                                                    // The third element of the triple goes under the To
                                                    // heading, one entry per line.
                                                    cell(v.third.joinToString(separator = "\n"))
                                                }}
                                                UNKNOWN -> TODO("Unexpected: Unknown status when comparing components")
                                            }
                                            // This empty row separates one status section from the
                                            // next.
                                            row {  }
                                        }
                                    }
                            }
                        }
                    )

                    // Total stats

                    val componentCount1 =
                        project1data.map { it.logInfo.name }.distinctBy { it.uppercase() }.size
                    // Distinct component names are counted case-insensitively and versions are
                    // ignored. Names ["App", "app", "lib"] count as 2.
                    val componentCount2 =
                        project2data.map { it.logInfo.name }.distinctBy { it.uppercase() }.size

                    // The counts are printed as project 1 -> project 2.
                    terminal.println("Total component count: $componentCount1 -> $componentCount2\n")

                    // The hint is printed only when no detailed report was written.
                    if (to == null) {
                        terminal.println(
                            "💡 To generate a detailed comparison report, add the ${bold("--to <filename>")} parameter 💡\n"
                        )
                    }
                } else TODO("Unexpected: empty storage query result")
            }
        }

        /**
         * Inside Report this name shadows kotlin.collections.List. A collection type there needs
         * its full name.
         */
        class List : CliktCommand() {
            /**
             * This is the one-line description shown in the Report group's command list.
             */
            override fun help(context: Context): String {
                return "List currently stored results"
            }

            /**
             * With this flag set, records without components are dropped by the first filter in
             * run.
             */
            private val complex by
            option(help = "Only include projects that have more than one component")
                .flag(default = false)

            /**
             * Without this flag, the list is reduced to uniqueLatestVersions before it is
             * displayed.
             */
            private val all by option(help = "Show all stored results, not just latest").flag(default = false)
            /**
             * This is an optional positional search term. When absent, every record passes the
             * search filter.
             */
            private val search by argument().optional()
            /**
             * These are per-command options, read in run to decide on the verbose logger.
             */
            private val commonOptions by CommonOptions()

            /**
             * Records are filtered first by --complex and then by search, optionally reduced to
             * the latest versions, then sorted and rendered. An empty result prints a notice
             * instead of a table.
             */
            override fun run() {
                if (commonOptions.verbose) {
                    setLogger(CliLogger("Calbevik", terminal))
                }

                // This keeps every record unless --complex is set, and then only records with
                // components. With no search argument, the let yields null, and null != false
                // keeps the record. Otherwise a case-insensitive substring match on any alias,
                // target, name or version keeps it.
                val componentList =
                    sarifStorage
                        .getAll()
                        .values
                        .filter { (complex && it.logExtraInfo.components.isNotEmpty()) || !complex }
                        .filter { logExtra ->
                            search?.let { s ->
                                (
                                        (logExtra.logExtraInfo.aliases
                                                + logExtra.runExtraInfo.mapNotNull { it.target?.target }
                                                + setOfNotNull(
                                            logExtra.logExtraInfo.name,
                                            logExtra.logExtraInfo.version
                                        )
                                                ).any { it.contains(s, ignoreCase = true) })
                            } != false
                        }

                // The empty check runs before the uniqueLatestVersions reduction, which happens
                // inside the table body.
                if (componentList.isNotEmpty()) {
                    // The sorts are stable and run in sequence, so the last one decides first.
                    // Rows are ordered by component count, then alias count, then version, then
                    // name. With sortedBy, null versions sort before non-null ones.
                    terminal.println(
                        table {
                            header {
                                style = brightGreen + bold

                                row("Name", "Version", "Aliases", "Components", "Timestamp")
                            }
                            // The row set depends on --all: every matching record, or only the
                            // latest version of each.
                            body {
                                (if (all) componentList else componentList.uniqueLatestVersions())
                                    .sortedBy { it.logExtraInfo.name }
                                    .sortedBy { it.logExtraInfo.version }
                                    .sortedBy { it.logExtraInfo.aliases.size }
                                    .sortedBy { it.logExtraInfo.components.size }
                                    .forEach { it ->
                                        row {
                                            // Records with components are shown in bold italic,
                                            // which sets them apart from single-component entries.
                                            style =
                                                if (it.logExtraInfo.components.isNotEmpty()) {
                                                    // These two styles are combined and applied to the
                                                    // whole row.
                                                    italic + bold
                                                } else null

                                            // The name is shown as stored, without changing its
                                            // case.
                                            cell(it.logExtraInfo.name)

                                            // A record without a version shows its timestamp in
                                            // place of one.
                                            cell(
                                                it.logExtraInfo.version
                                                    ?: "-- (${it.logExtraInfo.timestamp.display()})"
                                            )

                                            // Each alias goes on its own line, and a record
                                            // without aliases shows "--".
                                            cell(
                                                it.logExtraInfo.aliases.joinToString("\n").ifEmpty {
                                                    "--"
                                                }
                                            )

                                            // "--" marks a record with no components. Such rows
                                            // are also left unstyled above.
                                            cell(
                                                if (it.logExtraInfo.components.isNotEmpty()) {
                                                    // This is the number of entries in the components
                                                    // collection.
                                                    it.logExtraInfo.components.size
                                                } else "--"
                                            )
                                            // This is the same timestamp that stands in for a
                                            // missing version in the Version column.
                                            cell(it.logExtraInfo.timestamp.display())
                                        }
                                    }
                            }
                        }
                    )
                } else {
                    // This runs when no record passed the filters, including when storage itself
                    // is empty.
                    terminal.println(brightYellow("No records returned from the storage query."))
                }
            }
        }
    }
}
