/* User code source of the test object: its definitions, prologs and epilogs */
$Includes
$Definitions

