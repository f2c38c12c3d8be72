package de.elronex.timeclock.ui.settings
