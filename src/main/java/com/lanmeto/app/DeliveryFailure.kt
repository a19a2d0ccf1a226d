/*
 * An IOException that carries a DeliveryProblem category, used for user messages.
 */
package com.lanmeto.app

import java.io.IOException

internal class DeliveryFailure(val problem: DeliveryProblem) : IOException(problem.name)
