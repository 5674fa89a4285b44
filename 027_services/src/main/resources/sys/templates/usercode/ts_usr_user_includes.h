/* User code header of the test object: the includes of its sources and its declarations */
#ifndef TESSY_USERCODE_HEADER
#define TESSY_USERCODE_HEADER
$User Includes
$Declarations

#endif
