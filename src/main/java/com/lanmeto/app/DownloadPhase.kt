/*
 * Stages of a single lesson download, from waiting to ready or failed.
 */
package com.lanmeto.app

enum class DownloadPhase { WAITING, DOWNLOADING, CHECKING, READY, FAILED }
