/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util.message;

public class Message {
}
