/*
 * Declares an empty class with no members or base type.
 */
package com.torvenex.driver

class ForgotPasswordActivity
