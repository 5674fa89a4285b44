/* User code header of the test object: its declarations */
#ifndef TESSY_USERCODE_HEADER
#define TESSY_USERCODE_HEADER
$Declarations

#endif
