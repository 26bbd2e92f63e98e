package app.catalog.db

import M6.b_2
import M6.e_2

/**
 * Shared logger tagged "Migrations" for the catalog database migrations.
 */
val logger: b_2 = e_2.a.b("Migrations")
