/*
 * Holds one shared package-level logger, named Migrations, for migration code.
 */
package app.catalog.db

import app.logging.KotlinLogger
import app.logging.LoggerFactoryHelper

val logger: KotlinLogger = LoggerFactoryHelper.loggerNamed("Migrations")
