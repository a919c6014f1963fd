package com.quanetia.easytimepro.share

/**
 * The kinds of request an employee applies for; value is the category the server knows them by.
 */
enum class RequestType(val value: Int) {
    LEAVE(1), OVERTIME(2), MANUAL_PUNCH(3), TRAINING(4), SCHEDULE(5), REIMBRUSEMENT(8)
}
