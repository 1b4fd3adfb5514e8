/*
 * Builds a one-file PDF brief for a property listing from a Gson JsonObject and an optional agent.
 * generateListingPdf first turns listing fields into labelled text lines: blank fields are
 * dropped, code values are mapped to labels, prices get digit grouping, and every line is
 * transliterated to ASCII. buildPdf then splits those lines into A4 pages and writes the PDF
 * objects, cross-reference table and trailer by hand into a byte buffer. The first line becomes a
 * title repeated on every page. Byte offsets are recorded as each object is written, so the write
 * order must match the object numbering.
 */
package com.valranor.panel

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Listing brief PDF builder — pure Kotlin minimal PdfBuilder (no external libs).
 *
 * Emits a text brief with agent info, on as many pages as its lines need. Cyrillic is
 * transliterated to Latin so the built-in Helvetica font can render it.
 */
object PdfService {

    /**
     * Public entry point. Line assembly and PDF layout are separate steps, so the text can change
     * without touching the byte-level writer.
     */
    fun generateListingPdf(listing: JsonObject, agent: UserDto?): ByteArray {
        val lines = buildPdfLines(listing, agent)
        return buildPdf(lines)
    }

    /**
     * A field that is missing or JSON null reads as "" and its labelled line is skipped. The title
     * line is always added, even when blank, because buildPdf treats the first line as the page
     * title.
     */
    private fun buildPdfLines(listing: JsonObject, agent: UserDto?): List<String> {
        val title = fieldString(listing, "title")
        val complex = fieldString(listing, "complexName")
        val city = fieldString(listing, "city")
        val region = fieldString(listing, "regionHint")
        val address = fieldString(listing, "addressLine")
        val rooms = fieldNumber(listing, "rooms")
        val area = fieldNumber(listing, "areaSqm")
        val floor = fieldNumber(listing, "floor")
        val floors = fieldNumber(listing, "floorsTotal")
        val price = fieldNumber(listing, "priceAmd")
        val dealType = fieldString(listing, "dealType")
        val segment = fieldString(listing, "segment")
        val deposit = fieldString(listing, "depositSummaryRu")
        val commission = fieldString(listing, "commissionSummaryRu")
        val avail = fieldString(listing, "availabilityStatus")
        val description = fieldString(listing, "description")
        val ren = fieldString(listing, "renovationRu")
        val furnish = fieldString(listing, "furnishingRu")
        val pets = fieldString(listing, "petsRu")
        val kids = fieldString(listing, "kidsRu")
        val plot = fieldNumber(listing, "plotAreaSotka")

        val isRent = dealType == "RENT"
        // Grouping applies only when the value parses as a Long. A value such as "1.5e7" is
        // printed as given.
        val priceFormatted = price.toLongOrNull()?.let { formatMoney(it) } ?: price
        // Rent prices get a per-month suffix. For example, 350000 with RENT gives "350 000 AMD /
        // mes.".
        val priceLine = if (priceFormatted.isBlank()) "" else "$priceFormatted AMD" + (if (isRent) " / mes." else "")
        val lines = mutableListOf<String>()
        lines += "ValraNor Pro — listing brief"
        lines += ""
        lines += title
        if (complex.isNotBlank()) lines += "ZhK: $complex"
        if (city.isNotBlank() || region.isNotBlank())
            // Only non-blank parts are joined, so a city without a region prints the city alone,
            // with no separator.
            lines += listOf(city, region).filter { it.isNotBlank() }.joinToString(" / ")
        if (address.isNotBlank()) lines += address
        lines += ""
        if (priceLine.isNotBlank()) lines += "Cena: $priceLine"
        if (dealType.isNotBlank()) lines += "Tip sdelki: ${dealTypeLabel(dealType)}"
        if (segment.isNotBlank()) lines += "Segment: ${segmentLabel(segment)}"
        if (rooms.isNotBlank()) lines += "Komnaty: $rooms"
        if (area.isNotBlank()) lines += "Ploshchad: $area m2"
        if (plot.isNotBlank()) lines += "Uchastok: $plot sotok"
        // The total floor count is shown only next to a floor number, never on its own.
        if (floor.isNotBlank()) lines += "Etazh: $floor" + if (floors.isNotBlank()) " / $floors" else ""
        if (deposit.isNotBlank()) lines += "Zalog: $deposit"
        if (commission.isNotBlank()) lines += "Komissiya: $commission"
        if (avail.isNotBlank()) lines += "Status: ${availabilityLabel(avail)}"
        if (ren.isNotBlank()) lines += "Remont: $ren"
        if (furnish.isNotBlank()) lines += "Mebel: $furnish"
        if (pets.isNotBlank()) lines += "Pitomtsy: $pets"
        if (kids.isNotBlank()) lines += "Deti: $kids"
        lines += ""
        if (description.isNotBlank()) {
            // chunked(78) cuts at exactly 78 characters, even mid-word, so a 200-character
            // description gives lines of 78, 78 and 44. Any embedded newlines are turned into
            // spaces later by escapePdfText.
            lines += "Opisanie:"
            // Wrap at 78 chars
            description.chunked(78).forEach { lines += it }
            lines += ""
        }
        lines += "Agent:"
        // A null agent prints "Demo Agent" and no contact lines, because each agent?.field is then
        // null and fails the isNullOrBlank check.
        lines += "  ${agent?.name ?: "Demo Agent"}"
        if (!agent?.phone.isNullOrBlank()) lines += "  Tel: ${agent?.phone}"
        if (!agent?.email.isNullOrBlank()) lines += "  Email: ${agent?.email}"
        if (!agent?.agency.isNullOrBlank()) lines += "  Agentstvo: ${agent?.agency}"
        if (!agent?.agentNumber.isNullOrBlank()) lines += "  ID: ${agent?.agentNumber}"
        lines += ""
        lines += "Sgenerirovano ValraNor Pro (demo)."

        // Transliteration runs last, so fixed labels and free-text values alike reach buildPdf as
        // ASCII.
        return lines.map { translit(it) }
    }

    /**
     * Unknown codes pass through unchanged, as in segmentLabel and availabilityLabel.
     */
    private fun dealTypeLabel(s: String) = when (s) {
        "SALE" -> "Prodazha"
        "RENT" -> "Arenda"
        else -> s
    }

    private fun segmentLabel(s: String) = when (s) {
        "NEW_BUILD" -> "Novostrojka"
        "SECONDARY" -> "Vtorichka"
        "COMMERCIAL" -> "Kommertsiya"
        "HOUSE" -> "Dom"
        "LAND" -> "Uchastok"
        "PARKING" -> "Parking"
        else -> s
    }

    private fun availabilityLabel(s: String) = when (s) {
        "VACANT" -> "Svobodno"
        "ONLINE_SHOWING" -> "Onlajn-pokaz"
        "PENDING_REQUESTS" -> "Pod zayavki"
        "LEASED" -> "Snyato"
        else -> s
    }

    /**
     * Walks the digits from the right and adds a space after each third digit unless it is the
     * leftmost one, then reverses the result. For example, 1234567 gives "765 432 1", which
     * reverses to "1 234 567".
     */
    private fun formatMoney(amount: Long): String {
        val s = amount.toString()
        val sb = StringBuilder()
        var count = 0
        for (i in s.length - 1 downTo 0) {
            sb.append(s[i])
            count++
            if (count == 3 && i != 0) {
                sb.append(' ')
                count = 0
            }
        }
        return sb.reverse().toString()
    }

    /**
     * Cyrillic -> Latin transliteration via [cyrTable]. Dram and ruble signs
     * become "AMD"; any other non-ASCII character becomes '?'.
     */
    private fun translit(text: String): String {
        val sb = StringBuilder(text.length + 8)
        for (ch in text) {
            val mapped = cyrTable[ch]
            // The table is checked first, so mapped punctuation such as guillemets and dashes
            // becomes ASCII before the fallback would turn it into '?'.
            if (mapped != null) sb.append(mapped)
            else if (ch.code < 128 || ch in setOf('֏', '₽')) sb.append(when (ch) {
                '֏' -> "AMD"
                '₽' -> "AMD"
                else -> ch
            }) else sb.append('?')
        }
        return sb.toString()
    }

    /**
     * Built on the first translit call. Hard and soft signs map to "", so they are removed rather
     * than replaced.
     */
    private val cyrTable: Map<Char, String> by lazy {
        mapOf(
            'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d",
            'е' to "e", 'ё' to "yo", 'ж' to "zh", 'з' to "z", 'и' to "i",
            'й' to "j", 'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n",
            'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t",
            'у' to "u", 'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch",
            'ш' to "sh", 'щ' to "sch", 'ъ' to "", 'ы' to "y", 'ь' to "",
            'э' to "e", 'ю' to "yu", 'я' to "ya",
            'А' to "A", 'Б' to "B", 'В' to "V", 'Г' to "G", 'Д' to "D",
            'Е' to "E", 'Ё' to "Yo", 'Ж' to "Zh", 'З' to "Z", 'И' to "I",
            'Й' to "J", 'К' to "K", 'Л' to "L", 'М' to "M", 'Н' to "N",
            'О' to "O", 'П' to "P", 'Р' to "R", 'С' to "S", 'Т' to "T",
            'У' to "U", 'Ф' to "F", 'Х' to "H", 'Ц' to "Ts", 'Ч' to "Ch",
            'Ш' to "Sh", 'Щ' to "Sch", 'Ъ' to "", 'Ы' to "Y", 'Ь' to "",
            'Э' to "E", 'Ю' to "Yu", 'Я' to "Ya",
            '«' to "\"", '»' to "\"", '—' to "-", '–' to "-", '…' to "...", '·' to "-"
        )
    }

    /**
     * Build minimal valid PDF 1.4 with A4 portrait pages: the first line as a 16pt Helvetica
     * title on every page, the rest in 11pt Helvetica, as many lines a page as fit above the
     * bottom margin.
     */
    private fun buildPdf(lines: List<String>): ByteArray {
        val pageWidth = 595      // A4 portrait, points
        val pageHeight = 842
        val marginLeft = 56
        val marginTop = 56
        val marginBottom = 56
        val fontSize = 11
        val titleSize = 16
        val lineHeight = 15

        // Body lines below the title on one page: (786 - 21 - 56) / 15 + 1 = 48.
        val perPage = (pageHeight - marginTop - lineHeight - 6 - marginBottom) / lineHeight + 1
        // The first line is kept out of the body because it is drawn as the title. For example,
        // 100 lines give 99 body lines, which split into pages of 48, 48 and 3. With zero or one
        // line, ifEmpty still yields one page with an empty body.
        val pages = (if (lines.size > 1) lines.drop(1) else emptyList()).chunked(perPage)
            .ifEmpty { listOf(emptyList()) }
        val contents = pages.map { body ->
            val contentSb = StringBuilder()
            contentSb.append("BT\n")
            contentSb.append("/F1 ").append(titleSize).append(" Tf\n")
            // Td positions are relative, so this first move sets the title baseline at 786 from
            // the page's bottom-left corner.
            val y = pageHeight - marginTop
            contentSb.append(marginLeft).append(' ').append(y).append(" Td\n")
            contentSb.append("(").append(escapePdfText(lines.firstOrNull() ?: "")).append(") Tj\n")
            contentSb.append("/F1 ").append(fontSize).append(" Tf\n")
            // Steps down 21 points from the title to the first body line. Later moves step 15
            // each.
            contentSb.append("0 -").append(lineHeight + 6).append(" Td\n")
            body.forEachIndexed { idx, raw ->
                val safe = escapePdfText(raw)
                contentSb.append("(").append(safe).append(") Tj\n")
                // No move follows the last line, since nothing else is drawn.
                if (idx < body.lastIndex) contentSb.append("0 -").append(lineHeight).append(" Td\n")
            }
            contentSb.append("ET\n")
            // Latin-1 encodes one byte per character. This keeps /Length equal to the byte count,
            // and escapePdfText has already replaced anything above 0xFF.
            contentSb.toString().toByteArray(Charsets.ISO_8859_1)
        }
        // Objects: 1 catalog, 2 pages, then a page and its content stream for each page, then the
        // font.
        val fontObj = 3 + 2 * pages.size

        // With 2 pages, the pages are objects 3 and 5, their content streams 4 and 6, and the font
        // 7.
        val baos = ByteArrayOutputStream()
        val ps = PrintStream(baos, false, "ISO-8859-1")

        // Entry k holds the offset of object k+1, so objects must be written in ascending number
        // order for the xref to line up.
        val offsets = mutableListOf<Long>()
        ps.print("%PDF-1.4\n")
        // A comment line of high bytes, which PDF tools take as a sign that the file holds binary
        // data.
        ps.print("%âãÏÓ\n")

        // Object 1: Catalog
        offsets += currentOffset(baos)
        ps.print("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")

        // Object 2: Pages
        offsets += currentOffset(baos)
        // Lists page objects 3, 5, 7 and so on, which must match the numbers printed in the loop
        // below.
        val kids = contents.indices.joinToString(" ") { "${3 + 2 * it} 0 R" }
        ps.print("2 0 obj\n<< /Type /Pages /Kids [$kids] /Count ${contents.size} >>\nendobj\n")

        contents.forEachIndexed { i, contentBytes ->
            // Page
            offsets += currentOffset(baos)
            ps.print(
                "${3 + 2 * i} 0 obj\n<< /Type /Page /Parent 2 0 R " +
                "/MediaBox [0 0 $pageWidth $pageHeight] " +
                "/Resources << /Font << /F1 $fontObj 0 R >> >> /Contents ${4 + 2 * i} 0 R >>\nendobj\n"
            )

            // Content stream
            offsets += currentOffset(baos)
            // /Length counts only the content bytes, not the newlines after "stream" and before
            // "endstream".
            ps.print("${4 + 2 * i} 0 obj\n<< /Length ${contentBytes.size} >>\nstream\n")
            // Flushing before writing raw bytes straight to baos keeps the printed header ahead of
            // the stream data.
            ps.flush()
            baos.write(contentBytes)
            ps.print("\nendstream\nendobj\n")
        }

        // Font
        offsets += currentOffset(baos)
        ps.print(
            "$fontObj 0 obj\n" +
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\n" +
            "endobj\n"
        )

        // startxref must point to the "xref" keyword itself, so the offset is taken before
        // printing it.
        val xrefOffset = currentOffset(baos)
        // One entry more than objects: object 0 is the free-list head with generation 65535.
        ps.print("xref\n0 ${offsets.size + 1}\n")
        ps.print("0000000000 65535 f \n")
        // Each entry is a 10-digit zero-padded offset plus generation and flag, and the
        // space-newline ending gives it the fixed 20-byte size.
        for (off in offsets) ps.print(String.format("%010d 00000 n \n", off))
        ps.print("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\n")
        ps.print("startxref\n$xrefOffset\n%%EOF\n")
        ps.flush()
        return baos.toByteArray()
    }

    /**
     * Parentheses and backslashes are escaped because they delimit literal strings in content
     * streams. Control characters become spaces so each line stays one Tj string.
     */
    private fun escapePdfText(s: String): String {
        val sb = StringBuilder(s.length + 4)
        for (ch in s) {
            when (ch) {
                '(' -> sb.append("\\(")
                ')' -> sb.append("\\)")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append(' ')
                '\r' -> sb.append(' ')
                else -> {
                    if (ch.code < 0x20) sb.append(' ')
                    else if (ch.code > 0xFF) sb.append('?')
                    else sb.append(ch)
                }
            }
        }
        return sb.toString()
    }

    /**
     * Numbers come back as their text form, so callers can test every field with isNotBlank.
     */
    private fun fieldString(listing: JsonObject, field: String): String =
        if (listing.has(field) && !listing[field].isJsonNull) listing[field].asString else ""

    /**
     * Reads the same way as fieldString. The value stays a String for direct printing or later
     * parsing.
     */
    private fun fieldNumber(listing: JsonObject, field: String): String =
        if (listing.has(field) && !listing[field].isJsonNull) listing[field].asString else ""

    private fun currentOffset(baos: ByteArrayOutputStream): Long {
        // The buffer starts empty, so its size is the file offset of the next byte written.
        return baos.size().toLong()
    }
}
