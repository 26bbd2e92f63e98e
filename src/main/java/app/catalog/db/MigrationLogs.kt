package app.catalog.db

import app.logging.KotlinLogger as b_2
import app.logging.LoggerFactoryHelper

/**
 * Shared logger tagged "Migrations" for the catalog database migrations.
 */
val logger: b_2 = LoggerFactoryHelper.loggerNamed("Migrations")
